/*
 * Runs on its own thread over a copy of the rows. For each row whose name maps to an image/ MIME
 * type, it decodes a thumbnail no larger than mSize pixels, sets it as the row's icon and posts
 * MESSAGE_ICON_CHANGED with that row. Setting cancel stops it before the next row.
 */
package com.galtatix.homecloud.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.galtatix.homecloud.filemanager.compatibility.BitmapDrawable_Compatible;
import com.galtatix.homecloud.filemanager.util.FileUtils;
import com.galtatix.homecloud.filemanager.util.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the icons of image files by small thumbnails of them.
 */
class ThumbnailLoader extends Thread {

	public boolean cancel;

	private File mDirectory;
	private List<IconifiedText> mFiles;
	private Handler mHandler;
	private Context mContext;
	private MimeTypes mMimeTypes;
	private int mSize;

	ThumbnailLoader(File directory, List<IconifiedText> files, Handler handler, Context context, MimeTypes mimeTypes) {
		super("Thumbnail Loader");
		mDirectory = directory;
		mFiles = new ArrayList<IconifiedText>(files);
		mHandler = handler;
		mContext = context;
		mMimeTypes = mimeTypes;
		// Converts 48 density-independent pixels to screen pixels, so density 2 gives 96.
		mSize = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void run() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		for (IconifiedText text : mFiles) {
			if (cancel) {
				return;
			}
			String path = FileUtils.getFile(mDirectory, text.getText()).getPath();
			if (!mMimeTypes.getMimeType(text.getText()).startsWith("image/")) {
				continue;
			}
			options.inJustDecodeBounds = true;
			options.inSampleSize = 1;
			BitmapFactory.decodeFile(path, options);
			int largest = Math.max(options.outWidth, options.outHeight);
			// A bounds-only decode that fails leaves no positive size, so the file is skipped.
			if (largest <= 0) {
				continue;
			}
			// Doubles the sample size while the halved image still reaches mSize. A 1000 px image
			// with mSize 96 goes to 2, 4 and 8, then stops, since 1000/16 is 62.
			while (largest / (options.inSampleSize * 2) >= mSize) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				continue;
			}
			float scale = (float) mSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
			// The decoded 125 px image then scales by 0.768 to 96. The minimum of 1 keeps very
			// thin images valid.
			if (scale < 1) {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
						Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			}
			text.setIcon(BitmapDrawable_Compatible.getNewBitmapDrawable(mContext.getResources(), bitmap));

			Message msg = mHandler.obtainMessage(FileManagerActivity.MESSAGE_ICON_CHANGED);
			msg.obj = text;
			msg.sendToTarget();
		}
	}
}
