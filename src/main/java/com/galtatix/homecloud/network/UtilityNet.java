/*
 * Sends command packets over UDP and reads ':'-delimited fields from streams. sendUdpPacket hands
 * the command to the shared msgDaemon, which retries it. The direct and broadcast sends build the
 * packet from exportToBuf and write it through the shared msgSocket to IPMSG_DEFAULT_PORT.
 * Broadcasts go to the x.y.z.255 form of the addresses that getMyIps last collected into
 * GlobalVar.ALL_IP_ADDRESS. Send errors are swallowed, so a failed send gives no sign.
 */
package com.galtatix.homecloud.network;

import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class UtilityNet {
	/**
	 * Used by every direct send; if it is still null, the NullPointerException is caught like any
	 * send error and nothing goes out.
	 */
	public static DatagramSocket msgSocket;
	public static MsgDaemon msgDaemon;

	/** Sent until the peer acknowledges it (MsgDaemon retries). */
	public static void sendUdpPacket(Command com) {
		msgDaemon.addMsgPacket(com, com.getIp());
	}

	public static void sendUdpPacketDirect(Command com, String ip) {
		try {
			byte[] buf = com.exportToBuf();
			msgSocket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(ip), GlobalConstant.IPMSG_DEFAULT_PORT));
		} catch (Exception e) {
		}
	}

	/** To x.y.z.255 of each of this device's addresses. */
	public static void broadcastUdpPacket(Command com) {
		// The loop works on an array taken from the list, so a concurrent getMyIps clearing the
		// list does not break it.
		for (String ip : GlobalVar.ALL_IP_ADDRESS.toArray(new String[0])) {
			sendUdpPacketDirect(com, ip.substring(0, ip.lastIndexOf('.') + 1) + "255");
		}
	}

	public static void broadcastUdpPacket_user(Command com) {
		for (String ip : GlobalVar.getUserList()) {
			sendUdpPacketDirect(com, ip);
		}
	}

	public static void getMyIps() {
		// The list is cleared first so that addresses of interfaces now down drop out; an
		// exception partway leaves only the addresses found so far.
		GlobalVar.ALL_IP_ADDRESS.clear();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address) {
						GlobalVar.ALL_IP_ADDRESS.add(addr.getHostAddress());
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/** The text before the next ':', which is consumed; null at end of stream, on error or past max bytes. */
	public static String readDelimiter(DataInputStream in, int max) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			int b;
			while ((b = in.read()) != ':') {
				// The size check comes before the write, so a field of exactly max bytes is
				// accepted: with max 3, "abc:" gives "abc", but "abcd:" gives null once 'd' is
				// read.
				if (b == -1 || buf.size() >= max) {
					return null;
				}
				buf.write(b);
			}
			return buf.toString(GlobalVar.CHARACTER_ENCODING);
		} catch (IOException e) {
			return null;
		}
	}
}
