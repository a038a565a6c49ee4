/*
 * Wraps the BitmapDrawable constructor that takes Resources. BitmapDrawable_Compatible calls it
 * and catches a VerifyError from the call.
 */
package com.galtatix.homecloud.filemanager.compatibility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDrawable_SDK_1_6 {
	public static BitmapDrawable getNewBitmapDrawable(Resources resources, Bitmap bitmap){
		return new BitmapDrawable(resources, bitmap);
	}
}
