package com.galtatix.homecloud.etc;

import com.galtatix.homecloud.network.UtilityNet;

import java.io.File;

public class UtilityGlobal {
	public static boolean isIP(String str) {
		return str != null && str.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
	}

	public static String dec2Hex(int dec) {
		return Integer.toHexString(dec);
	}

	/** Offers the files to ip: the peer asks its user and pulls them over TCP. */
	public static void sendFiles(String ip, String[] paths) {
		Command com = new Command(0x20 | 0x200000);
		com.setAdditional("\0" + keepFileList(ip, paths, com).exportPacket());
		UtilityNet.sendUdpPacket(com);
	}

	/** Has ip pull the files into its root + remoteDir at once. */
	public static void putFiles(String ip, String[] paths, String remoteDir) {
		Command com = new Command(0x20 | 0x2000);
		com.setAdditional(remoteDir + '\u0007' + keepFileList(ip, paths, com).exportPacket());
		UtilityNet.sendUdpPacket(com);
	}

	private static FileLinkList keepFileList(String ip, String[] paths, Command com) {
		FileLinkList flist = new FileLinkList();
		flist.setIp(ip);
		flist.setPacketNo(com.getPacketNo());
		for (int i = 0; i < paths.length; i++) {
			File file = new File(paths[i]);
			FileNode fnode = new FileNode();
			fnode.setFileNo(i);
			fnode.setFileName(file.getPath());
			fnode.setFileLen(file.length());
			fnode.setFileKind(file.isDirectory() ? GlobalConstant.IPMSG_DIRECTORY : GlobalConstant.IPMSG_REGULAR_FILE);
			flist.getFiles().add(fnode);
		}
		com.setIp(ip);
		GlobalVar.addFileList(flist);
		return flist;
	}
}
