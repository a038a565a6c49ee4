package com.galtatix.homecloud.network;

import android.os.Handler;

import com.galtatix.homecloud.etc.GlobalConstant;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

/**
 * Listens on TCP IPMSG_DEFAULT_PORT and hands each connection to a PreviewSendFileDeamon
 * until its thread is interrupted.
 */
public class FileDaemonServer implements Runnable {
	private static ServerSocket lastServer;
	private ServerSocket server;
	private Handler mHandler;

	public FileDaemonServer(Handler handler) {
		mHandler = handler;
		try {
			// a restart on the same port takes it over from the previous server
			if (lastServer != null) {
				lastServer.close();
			}
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.setSoTimeout(500);
			// the previous socket is freed only once its accept() returns
			for (int i = 0; i < 20 && !server.isBound(); i++) {
				try {
					server.bind(new InetSocketAddress(GlobalConstant.IPMSG_DEFAULT_PORT));
				} catch (BindException e) {
					Thread.sleep(50);
				}
			}
			lastServer = server;
		} catch (IOException | InterruptedException e) {
		}
	}

	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					new PreviewSendFileDeamon(server.accept(), mHandler).start();
				} catch (SocketTimeoutException e) {
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				server.close();
			} catch (IOException e) {
			}
		}
	}
}
