/*
 * Holds one device's ip, name, group and host. GlobalVar keys these by ip, and only ip and name
 * can be read back.
 */
package com.galtatix.homecloud.etc;

/**
 * A device found on the LAN.
 */
public class User {
	private String ip;
	private String name;
	private String group;
	private String host;

	public User(String ip, String name, String group, String host) {
		this.ip = ip;
		this.name = name;
		this.group = group;
		this.host = host;
	}

	public String getIp() {
		return ip;
	}

	public String getName() {
		return name;
	}
}
