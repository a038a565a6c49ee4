/*
 * Checked exception with only a message; both ConfigBlacklist methods catch it.
 */
package com.galtatix.homecloud.file;

class ConfigurationException extends Exception {
	public ConfigurationException(String message) {
		super(message);
	}
}
