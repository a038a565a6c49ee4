/*
 * Base for file orderings: subclasses write comp for ascending order, and compare swaps the two
 * files when ascending is false.
 */
package com.galtatix.homecloud.filemanager;

import java.io.File;
import java.util.Comparator;

abstract class FileComparator implements Comparator<File> {

	private boolean ascending;

	public FileComparator(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(File f1, File f2) {
		return ascending ? comp(f1, f2) : comp(f2, f1);
	}

	protected abstract int comp(File f1, File f2);
}
