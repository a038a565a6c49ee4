/*
 * Serves one incoming TCP request for a file or directory that was offered earlier. run() reads
 * colon-delimited fields and maps the command flags to a file kind. It then checks the packet
 * number, file number and peer address against the registered FileLinkList. Next it marks the list
 * active and streams either a regular file from the receiver's offset, or a directory tree as
 * headers interleaved with file contents. Progress, completion and errors go to the Handler, and
 * run() ends with exit().
 */
package com.galtatix.homecloud.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtatix.homecloud.etc.FileLinkList;
import com.galtatix.homecloud.etc.FileNode;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.etc.UtilityGlobal;
import com.galtatix.homecloud.filemanager.FileManagerActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class PreviewSendFileDeamon extends Thread {
	private static final String TAG = "HomeCloud.SendFileDeamon";
	private Socket socket;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	private Handler mHandler;

	/**
	 * The socket is already connected; this thread closes it through exit().
	 */
	public PreviewSendFileDeamon(Socket socket,Handler handler) {
		this.socket = socket;
		this.mHandler = handler;
	}

	public void run() {
		int count = 0;
		long packetNo = 0;
		int fileKind = 0;
		FileLinkList flist;
		FileNode fnode;
		String strLen;

		try {
			inputStream = new DataInputStream(new BufferedInputStream(
					socket.getInputStream()));
			outputStream = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e1) {
			exit();
			return;
		}

		// The first four delimited fields are read and discarded.
		while (count < 4) {
			if (UtilityNet.readDelimiter(inputStream, 100) == null) {
				exit();
				return;
			}

			count++;
		}

		strLen = UtilityNet.readDelimiter(inputStream, 100);

		if (strLen == null) {
			exit();
			return;
		}

		try {
			// The command is parsed in decimal and tested by mask; GETDIRFILES is checked first,
			// so it wins when both bits are set.
			packetNo = Integer.parseInt(strLen);
		} catch (NumberFormatException e) {
			exit();
			return;
		}

		if ((packetNo & GlobalConstant.IPMSG_GETDIRFILES) == GlobalConstant.IPMSG_GETDIRFILES) {
			fileKind = GlobalConstant.IPMSG_DIRECTORY;
		} else if ((packetNo & GlobalConstant.IPMSG_GETFILEDATA) == GlobalConstant.IPMSG_GETFILEDATA) {
			fileKind = GlobalConstant.IPMSG_REGULAR_FILE;
		} else {
			exit();
			return;
		}

		strLen = UtilityNet.readDelimiter(inputStream, 100);

		if (strLen == null) {
			exit();
			return;
		}

		try {
			// Packet and file numbers arrive in hex, matching the receiver's "packet:file:"
			// request.
			packetNo = Long.parseLong(strLen, 16);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			exit();
			return;
		}

		strLen = UtilityNet.readDelimiter(inputStream, 100);
		int fileNo;

		if (strLen == null) {
			exit();
			return;
		}

		try {
			fileNo = Integer.parseInt(strLen, 16);
			System.out.println("fileNo : "+fileNo);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			exit();
			return;
		}

		flist = GlobalVar.getFileList(packetNo);

		// Unknown lists and lists already being served are refused, so each list serves one
		// transfer at a time.
		if (flist == null || flist.isActive()) {
			exit();
			return;
		}

		// Only the address the list was offered to may fetch from it.
		if (!socket.getInetAddress().getHostAddress().equals(flist.getIp())) {
			exit();
			return;
		}

		fnode = flist.getFiles().get(fileNo);

		if (fnode == null || fnode.isTransfered()) {
			exit();
			return;
		}

		if (fnode.getFileKind() != fileKind) {
			exit();
			return;
		}

		// Active is cleared again in sendFile or sendDir, on both success and failure.
		flist.setActive(true);

		switch (fileKind) {
		case GlobalConstant.IPMSG_REGULAR_FILE:
			sendFile(flist, fnode);
			break;
		case GlobalConstant.IPMSG_DIRECTORY:
			sendDir(flist, fnode);
			break;
		default:
			break;
		}

		exit();
	}

	/**
	 * On success, marks the node transferred, releases the list, drops it from GlobalVar once
	 * every file is done, and posts completion.
	 */
	private void sendDir(FileLinkList flist, FileNode fnode) {
		File root = new File(fnode.getFileName());

		if (sendDir(root)) {
			Message msg;
			fnode.setIsTransfered(true);
			flist.setActive(false);

			if (flist.isTransfered())
				GlobalVar.delFileList(flist.getPacketNo());
			msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_SENDFILE_COMPLETE);
			msg.obj = fnode.getFileName();
			msg.sendToTarget();
		} else
			flist.setActive(false);
	}

	/**
	 * Depth-first walk: a header for root, its bytes if it is a file, then each child, then a
	 * return-to-parent header. It stops at the first failure.
	 */
	private boolean sendDir(File root) {
		File[] files;
		boolean ret = false;

		if (root != null && (root.isDirectory() || root.isFile())) {
			if (!sendSubDir(root))
				return ret;
			if (root.isDirectory()) {
				if ((files = root.listFiles()) == null)
					return ret;

				for (int i = 0, len = files.length; i < len; i++)
					if (!sendDir(files[i]))
						return ret;

				if (!sendSubDir(null))
					return ret;
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * A null subdir writes only the return-to-parent header.
	 */
	private boolean sendSubDir(File subdir) {

		boolean ret = false;

		try {
			outputStream.write(createHeader(subdir).getBytes(
					GlobalVar.CHARACTER_ENCODING));

			if (subdir == null) {
			} else if (subdir.isFile()) {
				if (!sendFile(subdir.getPath()))
					return ret;
			}

			ret = true;
		} catch (IOException e) {
		}

		return ret;
	}

	/**
	 * Content is ":name:hexlen:hexkind:0:" with colons in names doubled; it is prefixed by dec2Hex
	 * of its encoded byte length plus 8. A 255-byte "a.txt" carries ":a.txt:ff:". It returns null
	 * if the encoding is unsupported.
	 */
	private String createHeader(File subdir) {
		String headerCont = null;
		String header = null;

		if (subdir == null) {
			headerCont = ":.:0:" + Integer.toHexString(GlobalConstant.IPMSG_RETURNPARENT) + ":0:";
		} else {
			headerCont = ":" + subdir.getName().replace(":", "::") + ":"
					+ Long.toHexString(subdir.length()) + ":"
					+ (subdir.isDirectory() ? 
							Integer.toHexString(GlobalConstant.IPMSG_DIRECTORY) :
							Integer.toHexString(GlobalConstant.IPMSG_REGULAR_FILE))
					+ ":0:";
		}

		try {
			header = UtilityGlobal.dec2Hex(headerCont.getBytes(
					GlobalVar.CHARACTER_ENCODING).length + 8)
					+ headerCont;
		} catch (UnsupportedEncodingException e) {

		}

		return header;
	}

	private void sendFile(FileLinkList flist, FileNode fnode) {

		if (sendFile(fnode.getFileName())) {
			Message msg;

			fnode.setIsTransfered(true);
			flist.setActive(false);

			if (flist.isTransfered()) {
				GlobalVar.delFileList(flist.getPacketNo());
			}
			msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_SENDFILE_COMPLETE);
			msg.obj = fnode.getFileName();
			msg.sendToTarget();
		} else {
			flist.setActive(false);
		}

	}

	/**
	 * Empty files send nothing and read no offset. Otherwise the hex offset is read (falling back
	 * to 0 if unparsable), and the rest of the file is streamed. Progress is posted whenever the
	 * integer percent changes, e.g. 6 after the first 65,536 bytes of a 1,000,000-byte file.
	 */
	private boolean sendFile(String path) {
		boolean ret = true;
		DataInputStream fis = null;
		int read = 0;
		int count = 0;
		Message msg;
		File file = new File(path);
		long len = file.length();
		long offlen = len;

		if (len != 0) {
			try {
				String strLen = UtilityNet.readDelimiter(inputStream, 100);
				Log.d(TAG,"sendFile offsetStr="+strLen);

				if (strLen == null) {
					exit();
					return false;
				}
				else{
					long offset;

					try {
						offset = Long.parseLong(strLen, 16);
						System.out.println("offset : "+offset);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						offset = 0;
					}
					
					fis = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
					
					fis.skip(offset);
					
					byte[] buf = new byte[65536];
					
					count = 1;
					offlen -= offset;
					if(len!=0){
						while (true) {
							if (fis != null)
								read = fis.read(buf);

							if (read == -1)
								break;

							outputStream.write(buf, 0, read);

							offlen -= read;

							int percent = (int) (100 * (len - offlen) / len);
							if (count != percent) {
								count = percent;
								msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_SET_PROGRESS);
								msg.arg1 = count;
								msg.arg2 = 1;
								msg.obj = path;
								msg.sendToTarget();
							}
						}
					}else{
						outputStream.write(buf, 0, 0);
					}
					
					outputStream.flush();
					
				}

			} catch (Exception e) {
				Log.d(TAG,"SendFile exception:");
				e.printStackTrace();

				msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_SENDFILE_ERROR);
				msg.obj = path;
				msg.sendToTarget();

				ret = false;
			}
		}

		// A final 100% progress is posted even for empty files and after errors.
		msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_SET_PROGRESS);
		msg.arg1 = 100;
		msg.arg2 = 1;
		msg.obj = path;
		msg.sendToTarget();

		if (fis != null)
			try {
				fis.close();
			} catch (Exception e) {
			}

		return ret;
	}

	private void exit() {
		try {
			inputStream.close();
			outputStream.close();
			socket.close();
		} catch (IOException e) {
		}
	}
}
