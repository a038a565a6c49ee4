package com.galtatix.homecloud.filemanager.util;

import android.net.Uri;

import java.io.File;

public class FileUtils {

	/**
	 * Returns the extension with its dot (".txt"), or "" when the name has none.
	 */
	public static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && dot > name.lastIndexOf('/')) {
			return name.substring(dot);
		}
		return "";
	}

	/**
	 * Returns the file of a file: Uri, else null.
	 */
	public static File getFile(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
			return new File(uri.getPath());
		}
		return null;
	}

	public static File getFile(String dir, String name) {
		return new File(dir, name);
	}

	public static File getFile(File dir, String name) {
		return new File(dir, name);
	}

	/**
	 * Returns a folder itself, else the folder that holds the file.
	 */
	public static File getPathWithoutFilename(File file) {
		if (file.isDirectory()) {
			return file;
		}
		return file.getParentFile();
	}

	public static Uri getUri(File file) {
		return Uri.fromFile(file);
	}
}
