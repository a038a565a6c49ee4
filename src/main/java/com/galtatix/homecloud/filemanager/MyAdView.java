/*
 * Shows a clickable ad banner whose content is fetched over HTTP on a background thread that init
 * starts. The thread loads an XML descriptor through MimeTypeParser and reads its ".pic", ".web"
 * and ".ver" entries. It stores and compares the advertised version, then downloads the image as a
 * plain bitmap or as GIF frames. Frames reach the UI thread through the shared adImage field and
 * EVENT_SET_IMAGE messages. A missing entry, an undecodable image or an exception in run's main
 * path broadcasts ACTION_SHOW_OTHER_AD instead.
 */
package com.galtatix.homecloud.filemanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.AdView;
import com.galtatix.homecloud.filemanager.util.MimeTypeParser;
import com.galtatix.homecloud.filemanager.util.MimeTypes;
import com.galtatix.homecloud.filemanager.util.gifOpenHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.openintents.distribution.EulaOrNewVersion;
import org.openintents.util.VersionUtils;

public class MyAdView extends RelativeLayout implements Runnable {
	private final static String TAG = "MyAdView";
	private AdView adView;
	Context context;
	private static final int EVENT_SET_IMAGE = 1000;
	private Handler currentHandler;
	public Handler mHandler;
	private String adWeb;
	private String adImgPath;
	private MimeTypes mMimeTypes;
	Bitmap bmp;
	gifOpenHelper gHelper;

	Bitmap adImage;
	ImageView imgView;
	/**
	 * Volatile because onDetachedFromWindow writes it on the UI thread while the worker thread
	 * reads it in the GIF loop.
	 */
	private volatile boolean isRunning = true;
	String title;

	int delta = 1; // divisor applied to each GIF frame delay

	public MyAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		
		init();
	}

	public MyAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		init();
	}

	public MyAdView(Context context) {
		super(context);
		this.context = context;
		
		init();
	}

	void init() {	
		// A no-argument Handler binds to the constructing thread's Looper, so image updates run on
		// the thread that built the view.
		currentHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				MyAdView.this.handleMessage(msg);
			}
		};
		
		imgView = new ImageView(context);
		LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgView.setLayoutParams(lp);
        
        imgView
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Set by run on the worker thread; it stays null until the descriptor loads, or if
				// it has no ".web" entry, and then clicks do nothing.
				if (adWeb != null) {
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(adWeb));
					browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					browserIntent.setComponent(null);
					browserIntent.setSelector(null);
					context.startActivity(browserIntent);
				}
			}
		});
        
        this.addView(imgView);
        
        currentHandler.post(() -> new Thread(this).start()); // after the activity has registered for its broadcasts
	}
	
	private void handleMessage(Message message) {
		switch (message.what) {
		case EVENT_SET_IMAGE:
			// The worker may already have replaced adImage since sending; whatever frame is
			// current at handling time is shown.
			if(imgView != null && adImage != null)
				imgView.setImageBitmap(adImage);
			
			break;
		
		default:
			break;
		}
	}
	
	private void getAdXML() throws Exception{
        MimeTypeParser mtp = new MimeTypeParser();

        try {
        	URL url;
        	url = new URL("http://ads.example/homecloud/homecloud_ad.xml");

    	    HttpURLConnection conn =(HttpURLConnection) url.openConnection();
    	    // Try-with-resources closes the stream even when parsing throws.
    	    try (InputStream in = conn.getInputStream()) {
                mMimeTypes = mtp.fromXml(in);
    	    }
        } catch (Exception e) {
		    // Every failure becomes the same generic exception, which run's outer catch turns into
		    // showOtherAd.
		    throw new Exception("IOException");
        }

	}
	
	@Override
	protected void onDetachedFromWindow() {
		// ends the GIF animation's loop, and its thread, with the view
		isRunning = false;
		super.onDetachedFromWindow();
	}

    private void showOtherAd(){
		Intent intent = new Intent(FileManagerActivity.ACTION_SHOW_OTHER_AD);
		context.sendBroadcast(intent);
    }

	@Override
	public void run() {
		try{
			getAdXML();
			
			if(mMimeTypes == null){
				showOtherAd();
			}
			else{
		        
		        adImgPath = mMimeTypes.get(".pic");
		        adWeb = mMimeTypes.get(".web");
		        String latestVersion = mMimeTypes.get(".ver");
		        // Saved before the comparison below, whether or not an update is announced.
		        if(latestVersion != null)
		        	EulaOrNewVersion.storeCurrentVersionCode(context, latestVersion);
		        
				final String version = VersionUtils.getVersionNumber(context);

		        // announce an update when the advertised version differs:
				if (latestVersion != null && !version.equalsIgnoreCase(latestVersion)) {
			    	Intent broadcastIntent = new Intent(FileManagerActivity.ACTION_SHOW_UPDATE_DIALOG); 
			    	context.sendBroadcast(broadcastIntent);
				}
				
			    if(adImgPath == null)
				    showOtherAd();
			    else{
					URL url = new URL(adImgPath);

				    HttpURLConnection conn =(HttpURLConnection) url.openConnection();
				    InputStream in = conn.getInputStream();
				    
				    boolean isGIF = false;
				    
				    // Example: "…/banner.GIF" gives the extension "GIF", which matches ignoring
				    // case, so the GIF path is taken; a path with no dot after index 0 stays
				    // non-GIF.
				    int dotIdx = adImgPath.lastIndexOf('.');
					if(dotIdx > 0){
						String ext = adImgPath.substring(dotIdx + 1);
						if(ext != null && ext.equalsIgnoreCase("gif")){
							isGIF = true;
						}
					}
					
					try {
						if(!isGIF){
							// decodeStream returns null for data it cannot decode, which leads to
							// showOtherAd below.
							adImage = BitmapFactory.decodeStream(in);
						}
						else{
							gHelper = new gifOpenHelper();
							gHelper.read(in);
							adImage = gHelper.getImage();
						}
					} finally {
						in.close();
					}

					if(adImage == null)
					    showOtherAd();
					else{
						// The ImageView is touched only on the handler's thread, never from this
						// worker.
						Message msg = currentHandler.obtainMessage(EVENT_SET_IMAGE);
						msg.sendToTarget();
						
						// animation for GIF:
						while(isGIF && isRunning){
							try {
								Thread.sleep(gHelper.nextDelay() / delta);
								adImage = gHelper.nextBitmap();
								
								currentHandler.obtainMessage(EVENT_SET_IMAGE).sendToTarget();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
			    }
			}
		}
		catch (Exception e){
			// Any exception here, including a failed image download, falls back to the other ad.
			showOtherAd();
		}
	}
}
