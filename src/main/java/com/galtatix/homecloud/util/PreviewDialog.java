package com.galtatix.homecloud.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Progress dialog of a preview download. setProgress may be called from any
 * thread (Dialog.dismiss already may).
 */
public class PreviewDialog extends ProgressDialog {

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mMin;

	public PreviewDialog(Context context, DialogInterface.OnCancelListener listener, int progress, int min, int max, int titleId) {
		super(context);
		mMin = min;
		setProgressStyle(STYLE_HORIZONTAL);
		setTitle(titleId);
		setMax(max);
		setOnCancelListener(listener);
		setProgress(progress);
	}

	/**
	 * Shows the value, or min when it is lower.
	 */
	@Override
	public void setProgress(final int value) {
		mHandler.post(new Runnable() {
			public void run() {
				PreviewDialog.super.setProgress(Math.max(mMin, value));
			}
		});
	}
}
