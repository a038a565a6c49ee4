/*
 * Public constants: three integer event codes and one string key for passing an extra value.
 */
package com.galtatix.homecloud;

public class Consts {
	public static final int EVENT_FRESHUSER = 601;
	public static final int EVENT_ADDITEMS = 602;
	public static final int EVENT_SENDFILES = 603;
	
	public static final String EXTRA_LOCAL_PLAY = "com.galtatix.homecloud.extra_localplay";
}
