/*
 * Starts the networking side of the app: it initialises the global settings and launches three
 * daemon threads, message processing, message serving and file serving. The Handler passed in is
 * shared with the message processor and the file server. login announces this user by broadcast.
 * exit sends a leave notice to each host of every local address's subnet, then stops the threads
 * and closes the shared UDP socket.
 */
package com.galtatix.homecloud;

import android.os.Handler;

import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.network.FileDaemonServer;
import com.galtatix.homecloud.network.MsgDaemonProcessor;
import com.galtatix.homecloud.network.MsgDaemonServer;
import com.galtatix.homecloud.network.UtilityNet;

import java.io.UnsupportedEncodingException;

public class Start {

	@SuppressWarnings("unused")
	private static final String TAG = "HomeCloud.Start";
	
	private Thread msgDaemonProcessorThread;
	private Thread msgDaemonServerThread;
	private Thread fileDaemonServerThread;
	private Handler mFMActivity;
	
	public Start(Handler mFMActivity) {
		this.mFMActivity = mFMActivity;

		checkVersion();
		GlobalVar.init();
		
		msgDaemonProcessorThread = new Thread(new MsgDaemonProcessor(mFMActivity));
		msgDaemonProcessorThread.start();
		msgDaemonServerThread = new Thread(new MsgDaemonServer());
		msgDaemonServerThread.start();
		fileDaemonServerThread = new Thread(new FileDaemonServer(mFMActivity));
		fileDaemonServerThread.start();
		
		initTheme();
		initComponents();
	}
	
	private void initComponents() {
	}
	
	public void exit() {
		Command tmpCom = new Command(GlobalConstant.IPMSG_BR_EXIT);
		tmpCom.setAdditional(GlobalVar.USER_NAME);
		String bIp;
		for (int j = 0; j < GlobalVar.ALL_IP_ADDRESS.size(); j++) {
			bIp = GlobalVar.ALL_IP_ADDRESS.elementAt(j);
			bIp = bIp.substring(0, bIp.lastIndexOf('.') + 1);
			for (int i = 1; i < 255; i++) {
				UtilityNet.sendUdpPacketDirect(tmpCom, bIp + i);
			}
		}
		
		// Threads are interrupted only after the leave packets are sent, since those use the
		// networking that the threads and socket provide.
		msgDaemonProcessorThread.interrupt();
		msgDaemonServerThread.interrupt();
		fileDaemonServerThread.interrupt();
		if (UtilityNet.msgSocket != null)
			UtilityNet.msgSocket.close();
	}
	
	/**
	 * The payload is the user name and group name separated by a NUL character.
	 */
	public void login() {
		//刷新用户列表
		Command tmp = new Command(GlobalConstant.IPMSG_BR_ENTRY);
		tmp.setAdditional(GlobalVar.USER_NAME + '\0' + GlobalVar.GROUP_NAME);
		UtilityNet.broadcastUdpPacket(tmp);
	}
	
	/**
	 * Broadcasts an absence notice carrying the same user and group payload as login.
	 */
	private void broadcastPriInfo() {
		Command com = new Command(GlobalConstant.IPMSG_BR_ABSENCE);
		com.setAdditional(GlobalVar.USER_NAME + '\0' + GlobalVar.GROUP_NAME);
		UtilityNet.broadcastUdpPacket(com);
	}
	
	private void checkVersion() {
	}

	/**
	 * Ends the process if the configured character encoding is not supported.
	 */
	private void checkCharset() {
		try {
			new String("example").getBytes(GlobalVar.CHARACTER_ENCODING);
		} catch (UnsupportedEncodingException e) {
			System.exit(-1);
		}
	}

	private void initTheme() {
	}
}
