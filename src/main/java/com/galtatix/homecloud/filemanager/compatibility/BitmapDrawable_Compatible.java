/*
 * Creates a BitmapDrawable through BitmapDrawable_SDK_1_6's Resources-taking constructor and falls
 * back to the bitmap-only constructor when that call throws VerifyError.
 */
package com.galtatix.homecloud.filemanager.compatibility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDrawable_Compatible {

	/**
	 * Static and shared across calls. Once a VerifyError clears it, later calls skip the first
	 * path for good.
	 */
	private static boolean use_SDK_1_6 = true;
	
	public static BitmapDrawable getNewBitmapDrawable(Resources resources, Bitmap bitmap){
		
		BitmapDrawable bitmapDrawable = null;
		
		if(use_SDK_1_6){	//Android 1.6 or higher

			try{
				bitmapDrawable = BitmapDrawable_SDK_1_6.getNewBitmapDrawable(resources, bitmap);
			} catch(VerifyError exception) {
				use_SDK_1_6 = false;
				bitmapDrawable = new BitmapDrawable(bitmap);
			}

			
		}else{	//Android 1.5
			bitmapDrawable = new BitmapDrawable(bitmap);
		}
		
		
		return bitmapDrawable;
		
	}
	
	
}
