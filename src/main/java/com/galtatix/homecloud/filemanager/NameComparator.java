/*
 * Orders files by name, ignoring case by lower-casing both, so "a.txt" precedes "B.txt" when
 * ascending.
 */
package com.galtatix.homecloud.filemanager;

import java.io.File;

class NameComparator extends FileComparator {

	public NameComparator(boolean ascending) {
		super(ascending);
	}

	@Override
	protected int comp(File f1, File f2) {
		return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
	}

}
