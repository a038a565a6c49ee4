/*
 * Consumes received commands and acts on them by mode. The constructor starts a MsgDaemon and
 * binds the message socket, publishing both through UtilityNet for the other network threads. run
 * takes one Command at a time from the GlobalVar queue that the receive side fills. It handles
 * logout, login and absence announcements, file list removal, and file transfer requests chosen by
 * option bits. Paths built from received text are checked with isUnderRoot before any file is read
 * or written.
 */
package com.galtatix.homecloud.network;

import android.os.Handler;
import android.os.Message;

import com.galtatix.homecloud.Consts;
import com.galtatix.homecloud.PutFileListDaemon;
import com.galtatix.homecloud.RecvingFile;
import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.FileLinkList;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.etc.UtilityGlobal;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;

public class MsgDaemonProcessor extends Thread {
	private static final String TAG = "HomeCloud.MsgDaemonProcessor";
	private Handler mHandler;
	private MsgDaemon msgDaemon;

	/**
	 * Canonical paths resolve ".." and links before the comparison. The separator appended to the
	 * base keeps a sibling such as /data/hc2 from passing as inside /data/hc. A path that cannot
	 * be resolved counts as outside.
	 */
	private static boolean isUnderRoot(String path)
	{
		try
		{
			String base = new File(String.valueOf(GlobalVar.ROOT_PATH)).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	public MsgDaemonProcessor(Handler handler)
	{
		mHandler = handler;
		UtilityNet.msgDaemon = msgDaemon = new MsgDaemon();
		msgDaemon.start();
		try
		{
			// A failure to bind is ignored, leaving UtilityNet.msgSocket as it was.
			UtilityNet.msgSocket = new DatagramSocket(GlobalConstant.IPMSG_DEFAULT_PORT);
		}
		catch(SocketException e)
		{}
	}
	@Override
	public void run()
	{
		try
		{
			while(true)
			{
				// Waiting on the full semaphore blocks until the receiver has pushed a command.
				// Releasing the empty one afterwards frees a slot the receiver may be blocked on.
				GlobalVar.COMMAND_QUEUE_FULL.acquire();
				Command com = GlobalVar.popCommand();
				GlobalVar.COMMAND_QUEUE_EMPTY.release();
				int mode = GlobalConstant.GET_MODE(com.getFlag());
				int opt = GlobalConstant.GET_OPT(com.getFlag());
				
				int tmpPlace;
				String destGroup;
				switch(mode)
				{
					case GlobalConstant.IPMSG_BR_EXIT: /* 退出登录 */
					{
						GlobalVar.delUser(com.getIp());
						mHandler.sendEmptyMessage(Consts.EVENT_FRESHUSER);
						break;
					}
					/*有用户登录*/
					case GlobalConstant.IPMSG_BR_ENTRY:
	                case 3:
	                case GlobalConstant.IPMSG_BR_ABSENCE:
	                	// The additional field carries a user name, a NUL, then a group name, as
	                	// in "alice\0home"; only announcements naming this device's group are
	                	// acted on.
	                	tmpPlace = com.getAdditional().indexOf('\0');
	                	if (tmpPlace != -1)
	                	{
	                		destGroup = com.getAdditional().substring(tmpPlace+1).trim(); 
	                		if (destGroup.equals(GlobalVar.GROUP_NAME))
	                		{
	                			/*答复登录*/
	                			if (mode == GlobalConstant.IPMSG_BR_ENTRY)
	                			{
	                				// A login is answered with mode 3, which this case handles
	                				// without answering, so two instances running this code do not
	                				// reply to each other endlessly.
	                				Command tmpCom = new Command(3);
	                				tmpCom.setAdditional(GlobalVar.USER_NAME + '\0' + GlobalVar.GROUP_NAME);
	                				tmpCom.setIp(com.getIp());
	                				UtilityNet.sendUdpPacket(tmpCom);
	                			}
	                			
	                			tmpPlace = com.getAdditional().indexOf('\0');
		                		if (tmpPlace == -1)
		                			GlobalVar.addUser(com.getIp(), com.getAdditional(), null, com.getSenderHost());
		                		else
		                			GlobalVar.addUser(com.getIp(),com.getAdditional().substring(0, tmpPlace), 
		                					com.getAdditional().substring(tmpPlace+1), com.getSenderHost());
		                		mHandler.sendEmptyMessage(Consts.EVENT_FRESHUSER);
	                		}
	                	}
	                	break;
	                case 97:
	                	GlobalVar.delFileList(com.getAdditional().trim());
	                	break;
	                /*请求发送文件*/
	                case 32:
	                	// The option bits are tested independently, so one command may trigger
	                	// several blocks. With no NUL, tmpPlace1 is -1 and the whole field is used
	                	// as the file list.
	                	int tmpPlace1 = com.getAdditional().indexOf('\0');
	                	if((opt & 0x200000) != 0)
	                	{
	                		FileLinkList flist = FileLinkList.createFileLinkList(com.getAdditional().substring(tmpPlace1+1), com.getIp(), com.getPacketNo());
	                		// Only one pending download list is held; a new one is ignored while
	                		// mFileList2Download is still set.
	                		if (flist != null && GlobalVar.mFileList2Download == null)
	                		{
	                			GlobalVar.mFileList2Download = flist;
	                			Message msg = mHandler.obtainMessage(Consts.EVENT_SENDFILES,flist);
	                			mHandler.sendMessage(msg);
	                		}
	                	}
	                	if ((opt & 0x20000000) != 0)
	                	{
	                		String ip = com.getIp();
	                		String requestPath = com.getAdditional().trim();
	                		Message msg = mHandler.obtainMessage(Consts.EVENT_ADDITEMS, 
	                				ip + ":" + requestPath);
                			mHandler.sendMessage(msg);
	                	}
	                	if ((opt & 0x2000) != 0)
	                	{
	                		String fileList = com.getAdditional();
	                		String destPath = "";
	                		// A 0x07 character separates the destination folder from the file
	                		// list. Without it, continue skips the rest of this command, including
	                		// the later option blocks.
	                		int idx = fileList.indexOf((char)0x07);
	                		if (idx < 0)
	                			continue;
	                		destPath = GlobalVar.ROOT_PATH + fileList.substring(0, idx).trim();
	                		fileList = fileList.substring(idx+1);
	                		FileLinkList flist = FileLinkList.createFileLinkList(fileList, com.getIp(), com.getPacketNo());
	                		// destPath is ROOT_PATH plus received text, so a folder with ".."
	                		// segments can resolve outside the root, and then no transfer is
	                		// started.
	                		if (flist != null && isUnderRoot(destPath))
	                			new RecvingFile(flist, flist.getFiles().size(), destPath, mHandler, true);
	                	}
	                	if ((opt & 0x10000000) != 0)
	                	{
	                		String requestPath = com.getAdditional().trim();
	                		new Thread(new PutFileListDaemon(requestPath, com.getIp())).start();
	                	}
	                	if ((opt & 0x1000) != 0)
	                	{
	                		String requestPath = com.getAdditional().trim();
	                		String[] fileToSend = new String[1];
	                		fileToSend[0] = GlobalVar.ROOT_PATH + requestPath;
	                		if (isUnderRoot(fileToSend[0]))
	                			UtilityGlobal.sendFiles(com.getIp(), fileToSend);
	                	}
	                	break;
				}
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// its own daemon: a restarted processor has put a new one in UtilityNet
			msgDaemon.interrupt();
		}
	}
}
