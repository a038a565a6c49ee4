/*
 * Sorts a path into file, directory or neither, using the char constants as kind codes, and
 * deletes it or recreates it as the requested kind.
 */
package com.galtatix.homecloud.file;

import java.io.File;
import java.io.IOException;

public class UtilityConfig {
	public static final char file = 0;
	public static final char dir = 1;
	public static final char neither = 2;

	private static char getFileKind(String path) {
		File temp = new File(path);
		if (temp.isFile()) {
			return file;
		} else if (temp.isDirectory()) {
			return dir;
		}
		return neither;
	}

	public static void delFile(String path) {

		char kind = getFileKind(path);
		if (kind == neither) {
			return;
		}
		new File(path).delete();
	}


	public static void creatFile(String path, char kind) {
		if (kind == neither) {
			return;
		}
		// An existing directory is kept. Anything else at the path, including an existing file
		// when a file is requested, is deleted and recreated empty.
		if (kind == dir && getFileKind(path) == dir) {
			return;
		}
		delFile(path);
		if (kind == file) {
			try {
				new File(path).createNewFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else if (kind == dir) {
			new File(path).mkdir();
		}

		return;
	}
}
