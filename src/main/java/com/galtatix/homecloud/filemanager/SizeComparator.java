/*
 * Orders files by byte length from File.length(), passing the ascending flag to FileComparator.
 */
package com.galtatix.homecloud.filemanager;

import java.io.File;

class SizeComparator extends FileComparator {

	public SizeComparator(boolean ascending) {
		super(ascending);
	}

	@Override
	protected int comp(File f1, File f2) {
		return Long.valueOf(f1.length()).compareTo(Long.valueOf(f2.length()));
	}
	
}
