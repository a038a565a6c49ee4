/*
 * Loads a properties file once in the constructor and lets callers read and change keys in memory.
 * saveFile writes the whole set back over the same path. Read or write failures become a
 * ConfigurationException naming the path, and getValue gives null for a missing key.
 */
package com.galtatix.homecloud.file;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A key=value configuration file.
 */
public class ConfigOperation {
	private String path;
	private Properties props = new Properties();

	public ConfigOperation(String path) throws ConfigurationException {
		this.path = path;
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
		} catch (IOException e) {
			throw new ConfigurationException("cannot read " + path);
		}
	}

	public String getValue(String key) {
		return props.getProperty(key);
	}

	public void setValue(String key, String value) {
		props.setProperty(key, value);
	}

	public void saveFile() throws ConfigurationException {
		try (OutputStream out = new FileOutputStream(path)) {
			props.store(out, null);
		} catch (IOException e) {
			throw new ConfigurationException("cannot save " + path);
		}
	}
}
