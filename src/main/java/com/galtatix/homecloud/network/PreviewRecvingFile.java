/*
 * Receives the files listed in a FileLinkList over TCP for preview, on a worker thread that the
 * constructor starts only when a save path is given. For each file not yet transferred, it opens a
 * socket to the list's IP and sends a GETFILEDATA request. It then either pulls only the last
 * slice of a large video or fetches the whole file from the start, writing into a RandomAccessFile
 * and driving the PreviewDialog. Once enough video is written, or a non-video file is complete, it
 * dismisses the dialog and starts a viewer. The static fields and GlobalVar.getOffsetDone are
 * shared across instances and tell each pass which mode to use.
 */
package com.galtatix.homecloud.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galtatix.homecloud.Consts;
import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.FileLinkList;
import com.galtatix.homecloud.etc.FileNode;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.filemanager.AndroidVideoViewActivity;
import com.galtatix.homecloud.filemanager.FileManagerActivity;
import com.galtatix.homecloud.filemanager.R;
import com.galtatix.homecloud.filemanager.VideoViewActivity;
import com.galtatix.homecloud.filemanager.util.FileUtils;
import com.galtatix.homecloud.util.PreviewDialog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;

public class PreviewRecvingFile {

	private static final String TAG = "PreviewRecvingFile";

	private Context mContext;
	private int fileSelection;
	private FileLinkList flist;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	private DataOutputStream fileOut;
	private Socket socket;
	/**
	 * Set only by exit(); while true, a finished file is not marked as transferred.
	 */
	boolean cancelNow = false;
	private String savePath;
	boolean replace;
	private Handler mHandler;
	PreviewDialog mPreviewDialog;
	/**
	 * Static and cleared by each constructor; checked after every chunk and after every file so a
	 * receive can be stopped early.
	 */
	public static boolean cancelSafe = false;
	/**
	 * Integer percent of the current file on disk, measured against the full length, so a
	 * tail-only pass already reads about 99.
	 */
	public static int mPreviewRecvingPercent = 100;
	public static long mFileLen;

	@SuppressWarnings("resource")
	public PreviewRecvingFile(Context context,
			FileLinkList flist, int fileSelection, String savePath,
			Handler handler, boolean replace,PreviewDialog pDlg) {
		mContext = context;
		this.fileSelection = fileSelection;
		this.flist = flist;
		this.savePath = savePath;
		mHandler = handler;
		this.replace = replace;
		mPreviewDialog = pDlg;
		// Static values from an earlier preview are reset before the new thread starts.
		mPreviewRecvingPercent = 0;
		cancelSafe = false;
		if (this.savePath != null) {
			// The daemon is handed to a new Thread as its Runnable.
			PreviewRecvingDeamon dc = new PreviewRecvingDeamon();
			Thread th = new Thread(dc);
			th.start();
		}
	}

	class PreviewRecvingDeamon extends Thread {
		/**
		 * Size of the tail fetched first, recomputed per file as the larger of len/100 and 1 MiB.
		 */
		private long END_SIZE = 1024*1024;
		private boolean mPreviewLaunched = false;

		public void run() {
			Command send = new Command(GlobalConstant.IPMSG_GETFILEDATA);

			try {
				// Files are fetched only when the selection count equals the list size; otherwise
				// the thread goes straight to the offset check below.
				if (fileSelection == flist.getFiles().size()) {

					for (int i = 0; i < fileSelection; i++) {
						if(flist.getFiles().get(i).isTransfered()){
							continue;
						}
						String mimetype = FileManagerActivity.mMimeTypes
								.getMimeType(flist.getFiles().get(i)
										.getFileName());
						String videoPath = flist.getFiles().get(i).getFileName();
						Log.d(TAG,"type="+mimetype);
						// non-video files and these video formats are fetched whole instead of tail first
						if(mimetype != null &&
								(!mimetype.toLowerCase().startsWith("video") ||
										mimetype.equalsIgnoreCase("video/x-pn-realvideo") ||
										videoPath.toLowerCase().endsWith("rmvb") ||
										mimetype.equalsIgnoreCase("video/x-matroska") ||
										videoPath.toLowerCase().endsWith("mkv") ||
										mimetype.equalsIgnoreCase("video/x-ms-wmv") ||
										mimetype.equalsIgnoreCase("video/m4v") ||
										mimetype.equalsIgnoreCase("video/x-ms-asf"))){
							// Setting the flag means this file is fetched whole from offset 0.
							// Other video types keep the current flag, so the request is tail-only
							// unless an earlier pass already set it.
							GlobalVar.getOffsetDone = true;
						}
						
						initSocket();

						// The Command is reused across iterations; the packet and file numbers are
						// sent in hex, e.g. packet 255, file 2 gives "ff:2:".
						send.setAdditional(Long.toHexString(flist.getPacketNo()) + ":"
								+ Integer.toHexString(flist.getFiles().get(i)
										.getFileNo()) + ":");
						send.resetFlag(GlobalConstant.IPMSG_GETFILEDATA);
						outputStream.write(send.exportToBuf());
						outputStream.flush();

						getRegularFile(getPath(savePath, flist.getFiles().get(i)
								.getFileName()), flist.getFiles().get(i)
								.getFileLen(), !GlobalVar.getOffsetDone);
						closeSocket();

						// Marked files are skipped at the top of the loop on later passes.
						if (!cancelNow)
							flist.getFiles().get(i).setIsTransfered(true);

						if (cancelSafe)
							break;
					}

					Command recvCommand = new Command(GlobalConstant.IPMSG_RECVMSG);

					recvCommand.setPacketNo(flist.getPacketNo());
					recvCommand.setIp(flist.getIp());
					UtilityNet.sendUdpPacket(recvCommand);
				}

				exitNormal();

			} catch (IOException e) {
				if (socket != null)
					closeSocket();
				Message msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_RECVFILE_ERROR);
				msg.obj = savePath;
				msg.sendToTarget();
				mPreviewDialog.dismiss();
			}
			
			// If the flag is still false, this pass fetched only video tails. The flag is flipped
			// so any later pass fetches whole files, and the path in lastPreviewPath is sent over
			// UDP to the list's IP.
			if(!GlobalVar.getOffsetDone){
				GlobalVar.getOffsetDone = true;
				Command readNextFile = new Command(4128);
				
				readNextFile.setIp(flist.getIp());
				readNextFile.setAdditional(GlobalVar.lastPreviewPath);
				UtilityNet.sendUdpPacket(readNextFile);
			}else{
				GlobalVar.mPreviewFile = null;
			}
			
		}
		
		/**
		 * With replace, the contained name is used as is; otherwise "[LanMsg]" is prefixed until
		 * the name is free, e.g. an existing "a.mp4" becomes "[LanMsg]a.mp4".
		 */
		private String getPath(String path, String file) {
			String suffix = "[LanMsg]";
			file = containedName(path, file, suffix);
			String res = path + GlobalVar.FILE_PATH_DELIMITER + file;

			if (replace)
				return res;

			while ((new File(path + GlobalVar.FILE_PATH_DELIMITER + file)).exists()) {
				file = suffix + file;
			}

			return path + GlobalVar.FILE_PATH_DELIMITER + file;
		}

		/**
		 * Keeps the sender's name when its canonical path lies strictly inside the target
		 * directory. Otherwise, including when canonicalisation throws, only the last name
		 * component is kept, e.g. "../x.txt" becomes "x.txt", and an empty, "." or ".." component
		 * gets the prefix.
		 */
		private String containedName(String path, String file, String prefix) {
			try {
				String base = new File(path).getCanonicalPath();
				String target = new File(path + GlobalVar.FILE_PATH_DELIMITER + file).getCanonicalPath();
				// The trailing separator stops "/dl" from matching a sibling such as "/dlx".
				String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
				if (!target.equals(base) && target.startsWith(basePrefix))
					return file;
			} catch (IOException e) {
			}
			String name = new File(file).getName();
			if (name.length() == 0 || name.equals(".") || name.equals(".."))
				name = prefix + name;
			return name;
		}
		
		/**
		 * Sends the start offset as "hex:" and then reads exactly len minus offset bytes. With
		 * getEnd it fetches only the tail. It returns true on success and false after an IO error.
		 */
		private boolean getRegularFile(String path, long len,boolean getEnd) {
			byte[] data = new byte[65536];
			int size = 65536;
			int readLen = -1;
			long off_len = len;
			long offset = 0;
			RandomAccessFile file = null;
			String offstr;
			Message msg;
			boolean ret = false;
			mFileLen = len;
			
			Uri uri = null;
			Intent intent = null;
			
			if(!getEnd){
				mPreviewDialog.setProgress(1);
			}
			
			try {
				// Files of at most 1 MiB get no tail pass; this return also skips the final
				// progress message at the end.
				if (getEnd && len <= 1024*1024){
					return true;
				}
				if (getEnd){
					// Example: len 500 MiB gives END_SIZE 5 MiB and offset 495 MiB; len 50 MiB
					// gives 0.5 MiB, which is raised to 1 MiB, so offset is 49 MiB.
					END_SIZE = len/100;
					if(END_SIZE < 1024*1024)
						END_SIZE = 1024*1024;
					offset = len - END_SIZE;
				}
				try {
					file = new RandomAccessFile(path, "rw");
					if(getEnd){
						// The file is pre-sized so the tail lands at its final position; "rw" does
						// not truncate, so a later whole-file pass overwrites from 0.
						file.setLength(len);
						file.seek(offset);
					}
				} catch (Exception e) {
					// If the file can't be opened, offset becomes len, so zero bytes are
					// requested, nothing is written, and the loop ends after one zero-length read.
					offset = len;
					e.printStackTrace();
				}
				
				off_len -= offset;
				
				if (off_len < 0)
					return true;

				// Example: offset 495 MiB is sent as "1ef00000:".
				offstr = Long.toHexString(offset) + ":";

				
				outputStream.write(offstr.getBytes());
				outputStream.flush();        	 
				
				uri = FileUtils.getUri(new File(path));
		        String type = FileManagerActivity.mMimeTypes.getMimeType(uri.getLastPathSegment());

				while (true) {
					if (cancelSafe)
						break;
					
					if (inputStream != null) {
						// The read is capped so no bytes past the requested range are consumed
						// from the stream.
						if (size > off_len)
							size = (int) off_len;

						readLen = inputStream.read(data, 0, size);
					}

					if (readLen == -1)
						throw new EOFException();

					off_len -= readLen;

					if (file != null) {
						file.write(data, 0, readLen);
					}

					if (len > 0) {
						int percent = (int) (100 * (len - off_len) / len);
						mPreviewRecvingPercent = percent;

						// Playback launches once, while the download continues: the file must be a
						// video, either complete or with more than 8 MiB received, and this must
						// be a whole-file pass. That last check keeps tail passes, which always
						// exceed 8 MiB, from launching.
						if ((type != null && type.toLowerCase().startsWith("video")) &&
						    (percent == 100 || (len - off_len) > 8*1024*1024) &&
						    !mPreviewLaunched &&
						    GlobalVar.getOffsetDone){
						    		
							// MP4, 3GPP and QuickTime go to AndroidVideoViewActivity; every other
							// video type goes to VideoViewActivity.
							if(type.equalsIgnoreCase("video/mp4") ||
									type.equalsIgnoreCase("video/3gpp") ||
									type.equalsIgnoreCase("video/quicktime")){
								intent = new Intent(mContext, AndroidVideoViewActivity.class);
								intent.setData(uri);
								intent.putExtra(Consts.EXTRA_LOCAL_PLAY, false);
							}else{
								intent = new Intent(mContext, VideoViewActivity.class);
								intent.setData(uri);
								intent.putExtra(Consts.EXTRA_LOCAL_PLAY, false);
							}
							
							try {
								mPreviewDialog.dismiss();
								mContext.startActivity(intent);
								mPreviewLaunched = true;
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}

						}
	
						// Dialog progress stops once playback starts and is never shown during
						// tail passes; it shows at least 1.
						if (!mPreviewLaunched && 
							GlobalVar.getOffsetDone) {
							if (percent < 1)
								percent = 1;
							mPreviewDialog.setProgress(percent);
						}
					}

					if (off_len <= 0)
						break;
				}
				
				if (file != null)
					file.close();
				
				// Non-video files are opened with ACTION_VIEW only after they are fully written
				// and closed.
				if (type != null && !type.toLowerCase().startsWith("video") && 
					!mPreviewLaunched && GlobalVar.getOffsetDone) {
		        	

		             intent = new Intent(Intent.ACTION_VIEW);
		             intent.setDataAndType(uri, type);

		             try {
		                 mPreviewDialog.dismiss();
		            	 mContext.startActivity(intent);
		            	 mPreviewLaunched = true;
		             } catch (ActivityNotFoundException e) {
		                 // Toast needs a looper thread, so it is posted through the handler
		                 // instead of being shown from this worker thread.
		                 mHandler.post(new Runnable() {
		                     public void run() {
		                         Toast.makeText(mContext, R.string.application_not_available, Toast.LENGTH_SHORT).show();
		                     }
		                 });
		             }
					
				}
				
				ret = true;
			} catch (IOException e) {
				e.printStackTrace();
				if (file != null)
					try {
						file.close();
					} catch (IOException e1) {
					}

				msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_RECVFILE_ERROR);
				msg.obj = path;
				msg.sendToTarget();
				mPreviewDialog.dismiss();
				
			}
			// Sent after both success and an IO error, but not after the early returns above.
			msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_SET_PROGRESS);
			msg.arg1 = 100;
			msg.arg2 = 2;
			msg.obj = path;
			msg.sendToTarget();

			return ret;
		}
		
		/**
		 * Returns the text before the last delimiter, or null if there is none.
		 */
		private String getParentDir(String path) {
			int pos = path.lastIndexOf(GlobalVar.FILE_PATH_DELIMITER);
			if (pos < 0)
				return null;

			return path.substring(0, pos);
		}
		
		/**
		 * Reads a hex total length, subtracts 9, reads that many bytes, and splits out three
		 * colon-ended fields: name, length and kind. For example, "f.txt:1f:1:0:" gives name
		 * "f.txt", length "1f" and kind "1". It returns null on bad numbers, short input or a
		 * rejected field.
		 */
		private FileNode getHeader() {
			int HEADER_LEN = 100;
			byte[] data = new byte[HEADER_LEN];
			String sheader = "";
			int len;
			int pos, n;
			FileNode fnode = new FileNode();

			try {
				sheader = UtilityNet.readDelimiter(inputStream, 100);
				if (sheader == null)
					return null;

				HEADER_LEN = Integer.parseInt(sheader, 16) - 9;
				if (HEADER_LEN <= 0)
					return null;

				data = new byte[HEADER_LEN];
				try {
					if ((len = inputStream.read(data, 0, HEADER_LEN)) < 0)
						return null;

					sheader = new String(data, GlobalVar.CHARACTER_ENCODING);

					for (int i = 0; i < 3;) {

						pos = sheader.indexOf(":");

						if (pos < 0)
							return null;

						// count the run of colons; pos ends on the first character after it
						for (n = 1; sheader.charAt(++pos) == ':'; n++)
							;

						if (n % 2 == 0)
							continue;

						switch (i) {
						case 0:
							fnode.setFileName(sheader.substring(0, pos - 1));
							break;
						case 1:
							if (!fnode.setFileLen(sheader.substring(0, pos - 1)))
								return null;
							break;
						case 2:
							if (!fnode.setFileKind(sheader.substring(0, pos - 1)))
								return null;
							break;
						default:
							break;
						}

						sheader = sheader.substring(pos);
						i++;
					}
				} catch (IOException e) {
					return null;
				}
			} catch (NumberFormatException e) {
				return null;
			}

			return fnode;
		}
	}
	
	class updatePercent extends Thread {
		int percent;
		public void run(){
			
		}
	}
	

	/**
	 * Streams are closed before the socket, and close failures are ignored.
	 */
	private void closeSocket() {
		try {
			outputStream.close();
			inputStream.close();
			socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Input is buffered; failures are logged and rethrown so run() reports the error.
	 */
	private void initSocket() throws IOException {
		
		try {
				socket = new Socket(flist.getIp(), GlobalConstant.IPMSG_DEFAULT_PORT);
				outputStream = new DataOutputStream(socket.getOutputStream());
				inputStream = new DataInputStream(new BufferedInputStream(
						socket.getInputStream()));
			
		} catch (Exception e) {
			Log.d(TAG,"initSocket failed");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * cancelNow is set before closing so the current file is not marked as transferred.
	 */
	private void exit() {
		cancelNow = true;
		closeSocket();
		exitNormal();
	}

	private void appendMsg(String info) {
	}

	private void exitNormal() {
	}

}
