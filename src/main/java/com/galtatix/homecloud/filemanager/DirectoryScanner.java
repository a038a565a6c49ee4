/*
 * Runs on its own thread: it lists one folder, splits the entries into folders and files, sorts
 * each with the NAME comparators ascending, and turns them into icon rows in a DirectoryContents.
 * The folder equal to sdCardPath goes to listSdCard. Other folders are dropped only when
 * writeableOnly is set and they are not writable. Files are left out when directoriesOnly is set
 * or the extension or MIME filter rejects them. The result goes to the handler as
 * MESSAGE_SHOW_DIRECTORY_CONTENTS. Setting cancel from another thread stops the scan between
 * entries, and then nothing is posted.
 */
package com.galtatix.homecloud.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.galtatix.homecloud.filemanager.util.MimeTypes;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads one local folder into a DirectoryContents and posts it to the handler.
 */
public class DirectoryScanner extends Thread {

	// Formatter.formatFileSize(Context, long), null where the platform lacks it
	static Method formatter_formatFileSize;

	static {
		// Looked up by reflection, so on a platform without it the field stays null and formatSize
		// falls back.
		try {
			formatter_formatFileSize = Class.forName("android.text.format.Formatter")
					.getMethod("formatFileSize", Context.class, long.class);
		} catch (Exception e) {
			formatter_formatFileSize = null;
		}
	}

	public boolean cancel;

	private File currentDirectory;
	private Context context;
	private Handler handler;
	private MimeTypes mimeTypes;
	private String filterFiletype;
	private String filterMimetype;
	private String sdCardPath;
	private boolean writeableOnly;
	private boolean directoriesOnly;

	DirectoryScanner(File directory, Context context, Handler handler, MimeTypes mimeTypes,
			String filterFiletype, String filterMimetype, String sdCardPath,
			boolean writeableOnly, boolean directoriesOnly) {
		super("Directory Scanner");
		this.currentDirectory = directory;
		this.context = context;
		this.handler = handler;
		this.mimeTypes = mimeTypes;
		this.filterFiletype = filterFiletype;
		this.filterMimetype = filterMimetype;
		this.sdCardPath = sdCardPath;
		this.writeableOnly = writeableOnly;
		this.directoriesOnly = directoriesOnly;
	}

	@Override
	public void run() {
		List<File> dirs = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		File[] children = currentDirectory.listFiles();
		// listFiles gives null for an unreadable path. The lists then stay empty, and an empty
		// result is still posted.
		if (children != null) {
			for (File f : children) {
				(f.isDirectory() ? dirs : files).add(f);
			}
		}
		Collections.sort(dirs, Comparators.getForDirectory(Comparators.NAME, true));
		Collections.sort(files, Comparators.getForFile(Comparators.NAME, true));

		// Each icon is loaded once and shared by every row of its kind.
		Drawable sdIcon = context.getResources().getDrawable(R.drawable.icon_sdcard);
		Drawable dirIcon = context.getResources().getDrawable(R.drawable.ic_launcher_folder);
		Drawable fileIcon = context.getResources().getDrawable(R.drawable.icon_file);

		DirectoryContents dc = new DirectoryContents();
		dc.listSdCard = new ArrayList<IconifiedText>(3);
		dc.listDir = new ArrayList<IconifiedText>(dirs.size());
		dc.listFile = new ArrayList<IconifiedText>(files.size());

		for (File dir : dirs) {
			if (cancel) {
				return;
			}
			if (dir.getAbsolutePath().equals(sdCardPath)) {
				dc.listSdCard.add(new IconifiedText(dir.getName(), "", sdIcon));
			} else if (!writeableOnly || dir.canWrite()) {
				dc.listDir.add(new IconifiedText(dir.getName(), "", dirIcon));
			}
		}
		if (!directoriesOnly) {
			for (File file : files) {
				if (cancel) {
					return;
				}
				if (accept(file.getName())) {
					dc.listFile.add(new IconifiedText(file.getName(), formatSize(file.length()), fileIcon));
				}
			}
		}
		dc.noMedia = new File(currentDirectory, ".nomedia").exists();

		if (!cancel) {
			Message msg = handler.obtainMessage(FileManagerActivity.MESSAGE_SHOW_DIRECTORY_CONTENTS);
			msg.obj = dc;
			msg.sendToTarget();
		}
	}

	/**
	 * True when no filter is set, or the name has the filtered extension, or its
	 * MIME type matches the filtered one ('*' matches anything).
	 */
	private boolean accept(String name) {
		boolean byExtension = !TextUtils.isEmpty(filterFiletype);
		boolean byMimetype = !TextUtils.isEmpty(filterMimetype);
		if (!byExtension && !byMimetype) {
			return true;
		}
		// The extension test ignores case, so filter "txt" accepts "A.TXT". A failed extension
		// test still lets the MIME test decide.
		if (byExtension && name.toLowerCase().endsWith("." + filterFiletype.toLowerCase())) {
			return true;
		}
		return byMimetype && mimeTypes.getMimeType(name).toLowerCase()
				.matches(("\\Q" + filterMimetype.toLowerCase() + "\\E").replace("*", "\\E.*\\Q"));
	}

	private String formatSize(long size) {
		try {
			return (String) formatter_formatFileSize.invoke(null, context, size);
		} catch (Exception e) {
			// Also reached when the lookup failed, since invoking a null Method throws. Integer
			// division shows 1536 bytes as "1 KB".
			return size / 1024 + " KB";
		}
	}
}
