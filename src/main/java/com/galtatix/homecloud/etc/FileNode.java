/*
 * Holds one offered file's number, path or name, byte length, kind and transferred flag, as
 * FileLinkList and UtilityGlobal fill and read them.
 */
package com.galtatix.homecloud.etc;

/**
 * One entry of a FileLinkList: number, name (a full path on the sending side), length and kind.
 */
public class FileNode {
	private int fileNo;
	private String fileName;
	private long fileLen;
	private int fileKind;
	private boolean isTransfered;

	public int getFileNo() {
		return fileNo;
	}

	public void setFileNo(int fileNo) {
		this.fileNo = fileNo;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileLen() {
		return fileLen;
	}

	public void setFileLen(long fileLen) {
		this.fileLen = fileLen;
	}

	/**
	 * Parses hexadecimal, so "1f" gives 31. On text that is not a number it returns false and
	 * leaves fileLen as it was; setFileKind(String) works the same way.
	 */
	public boolean setFileLen(String hex) {
		try {
			fileLen = Long.parseLong(hex, 16);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public int getFileKind() {
		return fileKind;
	}

	public void setFileKind(int fileKind) {
		this.fileKind = fileKind;
	}

	public boolean setFileKind(String hex) {
		try {
			fileKind = Integer.parseInt(hex, 16);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean isTransfered() {
		return isTransfered;
	}

	public void setIsTransfered(boolean isTransfered) {
		this.isTransfered = isTransfered;
	}
}
