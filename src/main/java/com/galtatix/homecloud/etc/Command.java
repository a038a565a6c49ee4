/*
 * Builds and parses one colon-separated UDP message. The constructor draws a packet number from a
 * process-wide counter seeded with the current time in ms. createCommand rebuilds a received
 * message from its bytes and the sender ip. exportToBuf renders this message with the local user
 * and host names from GlobalVar, so GlobalVar.init must have run first.
 */
package com.galtatix.homecloud.etc;

import java.io.UnsupportedEncodingException;

/**
 * One protocol message: "1:packetNo:user:host:flag:additional".
 */
public class Command {
	private static long lastPacketNo = System.currentTimeMillis();

	private long packetNo;
	private int flag;
	private String ip;
	private String senderHost;
	private String additional;

	public Command(int flag) {
		this.flag = flag;
		synchronized (Command.class) {
			// The class lock keeps two threads from drawing the same number.
			packetNo = ++lastPacketNo;
		}
	}

	public static Command createCommand(byte[] buf, String ip) {
		try {
			// The limit of 6 keeps colons inside the last field, so "1:7:u:h:32:a:b" gives
			// additional "a:b". part[2], the user, is not kept.
			String[] part = new String(buf, GlobalVar.CHARACTER_ENCODING).split(":", 6);
			if (part.length < 5) {
				return null;
			}
			Command com = new Command(Integer.parseInt(part[4]));
			com.packetNo = Long.parseLong(part[1]);
			com.senderHost = part[3];
			com.additional = part.length == 6 ? part[5] : "";
			com.ip = ip;
			return com;
		} catch (NumberFormatException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public byte[] exportToBuf() {
		String s = "1:" + packetNo + ":" + GlobalVar.USER_NAME + ":" + GlobalVar.HOST_NAME + ":" + flag + ":"
				+ (additional == null ? "" : additional);
		try {
			return s.getBytes(GlobalVar.CHARACTER_ENCODING);
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	public int getFlag() {
		return flag;
	}

	public void resetFlag(int flag) {
		this.flag = flag;
	}

	public long getPacketNo() {
		return packetNo;
	}

	public void setPacketNo(long packetNo) {
		this.packetNo = packetNo;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getAdditional() {
		return additional;
	}

	public void setAdditional(String additional) {
		this.additional = additional;
	}

	public String getSenderHost() {
		return senderHost;
	}
}
