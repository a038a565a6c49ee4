/*
 * Shows a title-less splash layout for two seconds, then opens FileManagerActivity with
 * ACTION_MAIN. It finishes itself so that Back does not return to the splash. A Handler created in
 * onCreate carries the delayed message, and onDestroy removes it.
 */
package com.galtatix.homecloud.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

public class SplashActivity extends Activity {
	protected static final String TAG = "SplashActivity";
	private SplashActivity mContext;
	
	private Handler currentHandler;
	private static final int EVENT_START_FILE_MANAGER = 1000;
		
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        mContext = this;

        currentHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
			    // msg.what is not checked, so any message delivered to this handler starts the
			    // file manager.
			    Intent intent = new Intent(Intent.ACTION_MAIN, null, mContext, FileManagerActivity.class);
			    startActivity(intent);
			    finish();
			}
		};
		// 2000 ms delay; the message waits in the queue and can still be cancelled by onDestroy.
		currentHandler.sendEmptyMessageDelayed(EVENT_START_FILE_MANAGER, 2000);
    }

    @Override
    protected void onDestroy() {
        // left (Back) before the two seconds: the file list is not opened
        currentHandler.removeMessages(EVENT_START_FILE_MANAGER);
        super.onDestroy();
    }
}
