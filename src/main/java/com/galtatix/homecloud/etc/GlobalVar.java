/*
 * Keeps process-wide state in static fields: identity strings set by init, a command queue, the
 * known users keyed by ip and the file offers keyed by packet number. init must run before
 * messages are built, since Command.exportToBuf reads USER_NAME and HOST_NAME. The hashtables
 * synchronize each single call, and the queue methods synchronize on the class.
 */
package com.galtatix.homecloud.etc;

import android.os.Build;
import android.os.Environment;

import com.galtatix.homecloud.file.ConfigBlacklist;
import com.galtatix.homecloud.file.UtilityConfig;
import com.galtatix.homecloud.network.UtilityNet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class GlobalVar {
	private static final int COMMAND_QUEUE_SIZE = 64;

	public static String ROOT_PATH;
	public static String PREVIEW_PATH;
	public static String USER_NAME;
	public static String HOST_NAME;
	public static String GROUP_NAME = "LanMsg";
	public static String USER_HOME;
	public static String FILE_PATH_DELIMITER = "/";
	public static String CHARACTER_ENCODING = "GBK";
	public static int CHANNEL = 1;

	public static Vector<String> ALL_IP_ADDRESS = new Vector<String>();
	public static ArrayList<String> BLACK_LIST = new ArrayList<String>();

	/**
	 * pushCommand and popCommand do not touch these semaphores. The queue starts with 64 free
	 * slots and no filled ones, so callers that acquire one semaphore and release the other keep
	 * the counts in step with the queue.
	 */
	public static Semaphore COMMAND_QUEUE_EMPTY = new Semaphore(COMMAND_QUEUE_SIZE);
	public static Semaphore COMMAND_QUEUE_FULL = new Semaphore(0);
	private static LinkedList<Command> commandQueue = new LinkedList<Command>();

	private static Hashtable<String, User> users = new Hashtable<String, User>();
	private static Hashtable<Long, FileLinkList> fileLists = new Hashtable<Long, FileLinkList>();

	public static FileLinkList mFileList2Download;
	public static String mPreviewFile;
	public static String lastPreviewPath;
	public static boolean getOffsetDone = true;
	public static String mLastCopyTo;
	public static String mUploadIP;
	public static String mUploadPath;

	public static void init() {
		USER_NAME = Build.MODEL;
		HOST_NAME = "android";
		// If ROOT_PATH is set before init, it replaces the external storage root as home.
		USER_HOME = ROOT_PATH != null ? ROOT_PATH : Environment.getExternalStorageDirectory().getAbsolutePath();
		UtilityNet.getMyIps();
		UtilityConfig.creatFile(USER_HOME + FILE_PATH_DELIMITER + ".LanMsg_ipMsg", UtilityConfig.dir);
		// Cleared first so a second init does not keep entries from the first.
		BLACK_LIST.clear();
		ConfigBlacklist.readConfig();
	}

	public static synchronized void pushCommand(Command com) {
		commandQueue.addLast(com);
	}

	public static synchronized Command popCommand() {
		// LinkedList.removeFirst throws NoSuchElementException on an empty queue.
		return commandQueue.removeFirst();
	}

	public static void addUser(String ip, String name, String group, String host) {
		// A second add for the same ip replaces the first user.
		users.put(ip, new User(ip, name, group, host));
	}

	public static void delUser(String ip) {
		users.remove(ip);
	}

	public static void clearUsers() {
		users.clear();
	}

	public static User getUser(String ip) {
		return users.get(ip);
	}

	public static User getUserbyName(String name) {
		// Iterates a copy of the values. With duplicate names, which match comes first depends on
		// hashtable order.
		for (User u : new ArrayList<User>(users.values())) {
			if (u.getName().equals(name)) {
				return u;
			}
		}
		return null;
	}

	public static Vector<String> getUserList() {
		return new Vector<String>(users.keySet());
	}

	public static void addFileList(FileLinkList flist) {
		fileLists.put(flist.getPacketNo(), flist);
	}

	public static FileLinkList getFileList(long packetNo) {
		return fileLists.get(packetNo);
	}

	public static void delFileList(long packetNo) {
		fileLists.remove(packetNo);
	}

	/**
	 * Text that is not a decimal long is ignored, and the table stays unchanged.
	 */
	public static void delFileList(String packetNo) {
		try {
			delFileList(Long.parseLong(packetNo));
		} catch (NumberFormatException e) {
		}
	}
}
