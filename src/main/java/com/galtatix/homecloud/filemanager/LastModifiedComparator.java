/*
 * Orders files by modification time, oldest first when ascending. The boxed Long comparison gives
 * the sign without subtracting.
 */
package com.galtatix.homecloud.filemanager;

import java.io.File;

class LastModifiedComparator extends FileComparator {

	public LastModifiedComparator(boolean ascending) {
		super(ascending);
	}

	@Override
	protected int comp(File f1, File f2) {
		return Long.valueOf(f1.lastModified()).compareTo(Long.valueOf(f2.lastModified()));
	}

}
