/*
 * Maps a sort key constant and a direction to a File comparator, with separate choices for files
 * and directories; an unknown key yields null.
 */
package com.galtatix.homecloud.filemanager;

import java.io.File;
import java.util.Comparator;

class Comparators {

	public static final int NAME = 1;
	public static final int SIZE = 2;
	public static final int LAST_MODIFIED = 3;

	public static Comparator<File> getForFile(int order, boolean ascend) {
		FileComparator _comparator = null;

		switch (order) {
		case Comparators.NAME: {
			_comparator = new NameComparator(ascend);
			break;
		}
		case Comparators.SIZE: {
			_comparator = new SizeComparator(ascend);
			break;
		}
		case Comparators.LAST_MODIFIED: {
			_comparator = new LastModifiedComparator(ascend);
			break;
		}
		}

		return _comparator;
	}

	public static Comparator<File> getForDirectory(int order, boolean ascend) {
		FileComparator _comparator = null;

		switch (order) {
		case Comparators.NAME: {
			_comparator = new NameComparator(ascend);
			break;
		}
		// For directories, SIZE uses the same NameComparator as NAME, so directories are never
		// sorted by size.
		case Comparators.SIZE: {
			_comparator = new NameComparator(ascend);
			break;
		}
		case Comparators.LAST_MODIFIED: {
			_comparator = new LastModifiedComparator(ascend);
			break;
		}
		}

		return _comparator;
	}
}
