package com.galtatix.homecloud.etc;

import java.io.File;
import java.util.ArrayList;

/**
 * The files of one offer, known by the peer's ip and the offer's packet number.
 * On the wire each entry is "fileNo:name:hexSize:hexMtime:kind:", entries joined by '\u0007'.
 */
public class FileLinkList {
	private ArrayList<FileNode> files = new ArrayList<FileNode>();
	private String ip;
	private long packetNo;
	private boolean active;

	public static FileLinkList createFileLinkList(String str, String ip, long packetNo) {
		FileLinkList flist = new FileLinkList();
		flist.ip = ip;
		flist.packetNo = packetNo;
		for (String entry : str.split("\u0007")) {
			String[] attr = entry.trim().split(":");
			if (attr.length != 5) {
				continue;
			}
			FileNode fnode = new FileNode();
			try {
				fnode.setFileNo(Integer.parseInt(attr[0]));
				fnode.setFileKind(Integer.parseInt(attr[4]));
			} catch (NumberFormatException e) {
				continue;
			}
			fnode.setFileName(attr[1]);
			if (fnode.setFileLen(attr[2])) {
				flist.files.add(fnode);
			}
		}
		return flist.files.isEmpty() ? null : flist;
	}

	public String exportPacket() {
		StringBuilder sb = new StringBuilder();
		for (FileNode fnode : files) {
			File file = new File(fnode.getFileName());
			if (sb.length() > 0) {
				sb.append('\u0007');
			}
			sb.append(fnode.getFileNo()).append(':').append(file.getName()).append(':')
					.append(Long.toHexString(fnode.getFileLen())).append(':')
					.append(Long.toHexString(file.lastModified() / 1000)).append(':')
					.append(fnode.getFileKind()).append(':');
		}
		return sb.toString();
	}

	public boolean isTransfered() {
		for (FileNode fnode : files) {
			if (!fnode.isTransfered()) {
				return false;
			}
		}
		return true;
	}

	public ArrayList<FileNode> getFiles() {
		return files;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public long getPacketNo() {
		return packetNo;
	}

	public void setPacketNo(long packetNo) {
		this.packetNo = packetNo;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
