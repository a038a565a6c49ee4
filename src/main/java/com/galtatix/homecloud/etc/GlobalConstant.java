/*
 * Protocol numbers: command modes, file kinds and the default port. A flag carries its mode in the
 * low 8 bits and its options above them: for 0x121, GET_MODE gives 0x21 and GET_OPT gives 0x100.
 */
package com.galtatix.homecloud.etc;

public class GlobalConstant {
	public static int IPMSG_DEFAULT_PORT = 6519;

	public static final int IPMSG_BR_ENTRY = 1;
	public static final int IPMSG_BR_EXIT = 2;
	public static final int IPMSG_BR_ABSENCE = 4;
	public static final int IPMSG_RECVMSG = 0x21;
	public static final int IPMSG_GETFILEDATA = 0x60;
	public static final int IPMSG_GETDIRFILES = 0x62;

	public static final int IPMSG_REGULAR_FILE = 1;
	public static final int IPMSG_DIRECTORY = 2;
	public static final int IPMSG_RETURNPARENT = 3;

	public static int GET_MODE(int flag) {
		return flag & 0xff;
	}

	public static int GET_OPT(int flag) {
		return flag & ~0xff;
	}
}
