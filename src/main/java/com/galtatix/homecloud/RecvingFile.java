/*
 * Downloads files offered by a remote peer into a local folder over TCP. The constructor starts a
 * background daemon only when a save path is given. The daemon fetches either one entry of the
 * offered list or every entry not yet transferred, opening a fresh socket per entry. Each entry is
 * requested by packet number and file number, and its progress, completion and errors are posted
 * to the supplied Handler. Directory entries are walked as a stream of headers. Every target path
 * is checked to stay inside the save folder before anything is written.
 */
package com.galtatix.homecloud;

import android.os.Handler;
import android.os.Message;

import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.FileLinkList;
import com.galtatix.homecloud.etc.FileNode;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.filemanager.FileManagerActivity;
import com.galtatix.homecloud.network.UtilityNet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public class RecvingFile {
	@SuppressWarnings("unused")
	private static final String TAG = "HomeCloud.RecvingFile";
	
	/**
	 * Checked after each entry in download-all mode: stops the loop early, but the closing RECVMSG
	 * packet is still sent.
	 */
	boolean cancelSafe = false;
	/**
	 * While set, the entry just handled is not marked transferred, so a later download-all pass
	 * retries it.
	 */
	boolean cancelNow = false;

	/**
	 * When false, name clashes are avoided by prefixing the file name; when true, an existing file
	 * keeps its name and is resumed or appended to.
	 */
	boolean replace;
	
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	private DataOutputStream fileOut;
	private Socket socket;
	
	/**
	 * Index of one entry in flist, or equal to the entry count to mean every entry.
	 */
	private int fileSelection;
	private FileLinkList flist;
	private String savePath;
	private Handler mHandler;

	public RecvingFile(FileLinkList flist, int sel, String sav, Handler h, boolean replace) {
		fileSelection = sel;
		this.flist = flist;
		savePath = sav;
		this.mHandler = h;
		this.replace = replace;
		if (savePath != null) {
			Thread recvingMsgDaemonThread = new Thread(new RecvingDeamon());
			recvingMsgDaemonThread.start();
		}
	}
	
	/**
	 * Sets cancelNow before closing the socket so the entry in progress is not marked transferred.
	 */
	private void exit() {
		this.cancelNow = true;
		closeSocket();
		exitNormal();
	}

	private void closeSocket() {
		try {
			outputStream.close();
			inputStream.close();
			socket.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Opens a new connection to the peer's address on the default port; the daemon calls this once
	 * per entry.
	 */
	private void initSocket() throws IOException {
		socket = new Socket(flist.getIp(), GlobalConstant.IPMSG_DEFAULT_PORT);
		
		outputStream = new DataOutputStream(socket.getOutputStream());
		inputStream = new DataInputStream(new BufferedInputStream(
				socket.getInputStream()));
	}

	private void appendMsg(String msg) {
	}

	private void exitNormal() {
	}

	class RecvingDeamon extends Thread {
		/**
		 * Sends a request whose additional field is "packetNo:fileNo:" in hex, then reads either a
		 * single file or a directory stream, depending on the entry's kind.
		 */
		public void run() {
			boolean ret = true;
			Command com1 = new Command(GlobalConstant.IPMSG_GETFILEDATA);
			Command comrecv;

			try {
				// Download-all mode: entries already marked transferred are skipped.
				if (fileSelection == flist.getFiles().size()) {
					for (int i = 0; i < fileSelection; i++) {
						if(flist.getFiles().get(i).isTransfered()) {
							continue;
						}
						
						initSocket();

						com1.setAdditional(Long.toHexString(flist.getPacketNo()) + ":" + Integer.toHexString(flist.getFiles().get(i).getFileNo()) + ":");
						if (flist.getFiles().get(i).getFileKind() == GlobalConstant.IPMSG_REGULAR_FILE) {
							com1.resetFlag(GlobalConstant.IPMSG_GETFILEDATA);
							
							outputStream.write(com1.exportToBuf());
							outputStream.flush();
							ret = getRegularFile(
									getPath(savePath, flist.getFiles().get(i).getFileName()), flist.getFiles()
											.get(i).getFileLen());
						} else if (flist.getFiles().get(i).getFileKind() == GlobalConstant.IPMSG_DIRECTORY) {
							com1.resetFlag(GlobalConstant.IPMSG_GETDIRFILES);
							
							outputStream.write(com1.exportToBuf());
							outputStream.flush();
							
							ret = getDir();
						}

						closeSocket();

						if (!cancelNow) {
							flist.getFiles().get(i).setIsTransfered(true);
						}
						
						if (ret) {
							Message msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_RECVFILE_COMPLETE);
							msg.obj = savePath + "/" + flist.getFiles().get(i).getFileName();
							msg.sendToTarget();
						}
						
						if (cancelSafe) {
							break;
						}
					}
					// Tells the sender over UDP that the whole list, identified by its packet
					// number, has been handled.
					comrecv = new Command(GlobalConstant.IPMSG_RECVMSG);
					comrecv.setPacketNo(flist.getPacketNo());
					comrecv.setIp(flist.getIp());
					UtilityNet.sendUdpPacket(comrecv);
				} else {
					initSocket();

					com1.setAdditional(Long.toHexString(flist.getPacketNo()) + ":" + Integer.toHexString(flist.getFiles().get(fileSelection).getFileNo()) + ":");
					if (flist.getFiles().get(fileSelection).getFileKind() == GlobalConstant.IPMSG_REGULAR_FILE) {
						com1.resetFlag(GlobalConstant.IPMSG_GETFILEDATA);

						outputStream.write(com1.exportToBuf());
						outputStream.flush();
						ret = getRegularFile(
								getPath(savePath, flist.getFiles().get(fileSelection).getFileName()), flist.getFiles()
										.get(fileSelection).getFileLen());
					} else if (flist.getFiles().get(fileSelection).getFileKind() == GlobalConstant.IPMSG_DIRECTORY) {
						com1.resetFlag(GlobalConstant.IPMSG_GETDIRFILES);
						
						outputStream.write(com1.exportToBuf());
						outputStream.flush();
						
						ret = getDir();
					}

					closeSocket();

					if (!cancelNow) {
						flist.getFiles().get(fileSelection).setIsTransfered(true);
					}
					if (ret) {
						Message msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_RECVFILE_COMPLETE);
						msg.obj = savePath + "/" + flist.getFiles().get(fileSelection).getFileName();
						msg.sendToTarget();
					}					
				}

				exitNormal();
			} catch (IOException e) {
				if (socket != null)
					closeSocket();
				Message msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_RECVFILE_ERROR);
				msg.obj = savePath;
				msg.sendToTarget();
			}
		}

		/**
		 * Resolves the local name. Without replace, "[LanMsg]" is prefixed until the name is free:
		 * if a.txt exists, the result is [LanMsg]a.txt, and if that exists too,
		 * [LanMsg][LanMsg]a.txt.
		 */
		private String getPath(String path, String fileName) {
			if(!replace) {
				while(new File(path + GlobalVar.FILE_PATH_DELIMITER + fileName).exists()) {
					fileName = "[LanMsg]" + fileName;
				}
				
				return path + GlobalVar.FILE_PATH_DELIMITER + fileName;
			} else {
				return path + GlobalVar.FILE_PATH_DELIMITER + fileName;
			}
		}

		/**
		 * Receives size bytes into file, resuming from the current length of any existing file,
		 * and posts percent updates. Returns true only if all remaining bytes arrive.
		 */
		private boolean getRegularFile(String file, long size) {
			byte [] buf = new byte[65536];

			int read = -1;
			int readonce = 65536;
			int counter = 1;
			int percent;
			long offset;
			long rest = size;
			String offsetMsg;
			
			boolean ret = false;
			
			fileOut = null;
			String requestPath;
			Message msg;
			
			if (!isInsideDir(savePath, file)) {
				return false;
			}
			
			// A zero-length entry just creates the file, or leaves an existing one untouched, in
			// append mode; nothing is requested from the socket.
			if (size == 0) {
				try {
					fileOut = new DataOutputStream(new BufferedOutputStream(
							new BufferedOutputStream(new FileOutputStream(file,
									true))));
					fileOut.close();
				} catch (Exception e) {
				}
			} else {
				try {
					counter = 1;
					// Resume: the existing length is sent as a hex offset, so the peer only has to
					// send what is missing. For size 1000 with 400 bytes on disk, "190:" is sent
					// and 600 bytes are read.
					offset = new File(file).length();
					rest -= offset;
					// A local file longer than the offered size counts as already done and skips
					// the final 100% progress message.
					if(rest < 0) {
						return true;
					}
					offsetMsg = Long.toHexString(offset) + ":";
					outputStream.write(offsetMsg.getBytes());
					outputStream.flush();
					
					msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_SET_PROGRESS);
					msg.arg1 = 0;
					msg.arg2 = 2;
					msg.obj = file;
					msg.sendToTarget();
					while (true) {
						if (inputStream != null) {
							// Reads are capped at the remaining count, so bytes belonging to the
							// next header in a directory stream are never consumed.
							if (readonce > rest) {
								readonce = (int) rest;
							}
							read = inputStream.read(buf, 0, readonce);
						}
						
						if (read == -1) {
							throw new EOFException();
						}
						// The output file is opened lazily in append mode, which keeps the bytes
						// already present when resuming.
						if (fileOut == null) {
							fileOut = new DataOutputStream(new BufferedOutputStream(
									new BufferedOutputStream(new FileOutputStream(file,
											true))));
						}
						rest -= read;
						if (fileOut != null) {
							fileOut.write(buf, 0, read);
						}
						// counter starts at 1, so the first chunk posts an update. An update is
						// sent only when the integer percent changes; for example, 250 of 1000
						// bytes gives 25.
						if (size > 0 && counter != (percent = (int) (100 * (size - rest) / size))) {
							counter = percent;
							msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_SET_PROGRESS);
							msg.arg1 = counter;
							msg.arg2 = 2;
							msg.obj = file;
							msg.sendToTarget();
						}
						if (rest > 0) {
							continue;
						} else {
							// For a file under ROOT_PATH, its parent directory relative to
							// ROOT_PATH is computed, e.g. ROOT_PATH + "/music/a.mp3" gives
							// "/music", and that directory's listing is pushed back to the sender.
							if(file.startsWith(GlobalVar.ROOT_PATH)) {
								requestPath = file.substring(GlobalVar.ROOT_PATH.length());
								offset = requestPath.lastIndexOf('/');
								if(offset >= 0) {
									requestPath = requestPath.substring(0,(int)offset);
									Thread putFileListDaemonThread = new Thread(new PutFileListDaemon(requestPath, flist.getIp()));
									putFileListDaemonThread.start();
								}
							}
							break;
						}
					}
					if (fileOut != null) {
						fileOut.flush();
						fileOut.close();
					}
					ret = true;
				} catch (IOException e) {
					e.printStackTrace();
					if (fileOut != null)
						try {
							fileOut.close();
						} catch (IOException e1) {
						}
					msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_RECVFILE_ERROR);
					msg.obj = file;
					msg.sendToTarget();
				}
			}
			
			// 100% is posted even after an error or an empty file, so the progress display always
			// closes.
			msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_SET_PROGRESS);
			msg.arg1 = 100;
			msg.arg2 = 2;
			msg.obj = file;
			msg.sendToTarget();
			return ret;
		}

		/**
		 * Rebuilds a directory tree from a sequence of headers. A directory header descends one
		 * level, a return header climbs one level, and the loop stops once the level falls back to
		 * zero. A stream that begins with a plain file therefore yields just that one file. A
		 * missing header or a path that leaves the save folder aborts the walk; a failed file only
		 * clears the result.
		 */
		private boolean getDir() {
			FileNode fnode;
			int dirLevel = 0;
			String path = savePath;
			boolean ret = true;
			while (true) {
				fnode = getHeader();
				if (fnode == null) {
					return false;
				}
				switch (fnode.getFileKind()) {
				case GlobalConstant.IPMSG_DIRECTORY:
					// Only the top-level directory goes through getPath's clash renaming; its
					// children are placed under whatever name it received.
					if (dirLevel == 0) {
						path = getPath(path, fnode.getFileName());
					} else {
						path = path + GlobalVar.FILE_PATH_DELIMITER + fnode.getFileName();
					}
					if (!isInsideDir(savePath, path)) {
						return false;
					}
					appendMsg("进入目录 ： " + path);
					new File(path).mkdir();
					dirLevel++;
					break;
				case GlobalConstant.IPMSG_REGULAR_FILE:
					if (!isInsideDir(savePath, path + GlobalVar.FILE_PATH_DELIMITER
							+ fnode.getFileName())) {
						return false;
					}
					if (!getRegularFile(path + GlobalVar.FILE_PATH_DELIMITER
							+ fnode.getFileName(), fnode.getFileLen()))
						ret = false;
					break;
				case GlobalConstant.IPMSG_RETURNPARENT:
					appendMsg("退出目录 ： " + path);
					path = getParentDir(path);
					dirLevel--;
					break;
				}

				if (dirLevel <= 0) {
					break;
				}
			}
			
			return ret;
		}

		/**
		 * Compares canonical paths, so ".." segments and links are resolved first. The separator
		 * suffix keeps "/x/save2" from counting as inside "/x/save".
		 */
		private boolean isInsideDir(String base, String target) {
			try {
				String b = new File(base).getCanonicalPath();
				String t = new File(target).getCanonicalPath();
				return t.equals(b) || t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Returns null when the path has no delimiter.
		 */
		private String getParentDir(String path) {
			int len = path.lastIndexOf(GlobalVar.FILE_PATH_DELIMITER );

			if (len < 0) {
				return null;
			} else {
				return path.substring(0, len);
			}
		}

		/**
		 * Reads a hex length, subtracts 9, then reads exactly that many bytes and parses three
		 * colon-terminated fields: name, length and kind. Anything after the third field is
		 * ignored. Returns null on a short or unparsable header.
		 */
		private FileNode getHeader() {
			FileNode fnode = null;
			String header;
			try {
				if ((header = UtilityNet.readDelimiter(inputStream,
						100)) != null) {
					int len = Integer.parseInt(header, 16) - 9;

					if (len <= 0) {
						return null;
					}
					byte[] buf = new byte[len];
					inputStream.readFully(buf, 0, len);
					String h = new String(buf, GlobalVar.CHARACTER_ENCODING);
					fnode = new FileNode();
					int from = 0, to;
					int counter;
					for (int i = 0; i < 3; ) {
						if ((to = h.indexOf(':', from)) < 0) {
							return null;
						}

						counter = 1;
						while (to + 1 < h.length() && h.charAt(to + 1) == ':') {
							counter++;
							to++;
						}

						// an even run of colons is an escaped colon inside the field
						if (counter % 2 == 0) {
							from = to + 1;
							continue;
						}

						switch (i) {
						case 0:
							// An odd run of colons ends the field at its last colon. For "a:::",
							// the name is "a::" unescaped to "a:".
							fnode.setFileName(h.substring(0, to).replace("::", ":"));
							break;
						case 1:
							if (!fnode.setFileLen(h.substring(0, to))) {
								fnode = null;
								return null;
							}
							break;
						case 2:
							if (!fnode.setFileKind(h.substring(0, to))) {
								fnode = null;
								return null;
							}
							break;
						}
						// The consumed field is dropped, so each later field is parsed from the
						// start of the shortened string.
						h = h.substring(to + 1);
						from = 0;
						i++;
					}
				}
			} catch (IOException e) {
				fnode = null;
			} catch (NumberFormatException e) {
				fnode = null;
			}

			return fnode;
		}

	}

	class updatePercent extends Thread {
		int percent;

		public void run() {
		}
	}
}
