/*
 * Plays a video in a Vitamio VideoView. For non-local playback it also pauses and resumes around a
 * file that is still being received, whose progress it reads from static fields of
 * PreviewRecvingFile. A 200 ms timer thread posts MSG_START_VIDEO once enough new data has
 * arrived. onInfo and onCompletion post MSG_STOP_VIDEO when playback nears or reaches the end of
 * the received data. All start and stop work runs on the main thread through currentHandler, while
 * the timer thread and the player callbacks share the volatile state fields. Local playback
 * creates neither the handler nor the timer, so the handler-guarded callbacks do nothing for it.
 */
package com.galtatix.homecloud.filemanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.galtatix.homecloud.Consts;
import com.galtatix.homecloud.network.PreviewRecvingFile;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

public class VideoViewActivity extends Activity
implements MediaPlayer.OnSeekCompleteListener,
MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener,
MediaPlayer.OnErrorListener {
    private static final String   TAG = "VideoViewActivity";
    
    private VideoView mVideoView	= null;
	private Timer 	timer = null;
	/**
	 * Last playback position in ms that was accepted as normal progress. startVideo and stopVideo
	 * seek back to it.
	 */
	private volatile long	mCurrentPosition = 0;
	/**
	 * Duration recorded while playing. onError treats a positive value as playback having worked,
	 * and onInfo divides by it.
	 */
	private volatile long	mVideoDuration = 0;
	/**
	 * Total file length in bytes, used to turn received percentages into byte counts.
	 */
	private long	mVideoFileLen;
	private long	mPositionWhenPaused;
    private ProgressDialog progressDialog;
	private volatile boolean	mIsPlaying;
    /**
     * Received percentage at the last stop. The timer measures newly arrived data from this value.
     */
    private volatile int		mStopPercent;
	private volatile boolean	mSeekComplete = false;
	/**
	 * Only the first onPrepared auto-starts, so later preparations, such as those after the
	 * suspend and resume in stopVideo, wait for startVideo.
	 */
	private boolean mFirstPrepared = true;
	private boolean	mLocalPlay;

    protected static final int MSG_START_VIDEO = 100;
    protected static final int MSG_STOP_VIDEO  = 101;
    protected static final int MSG_SEEK_COMPLETE = 102;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes of new data must arrive before a stopped preview resumes.
     */
    protected static final long VIDEO_BUFFER_SIZE = (5 * 1024 * 1024);
    private Handler currentHandler;

    private Uri	mUri;
    private String mAction;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

    	// When the check fails, onCreate returns before any view, handler or timer is set up.
    	if (!LibsChecker.checkVitamioLibs(this))
    		return;

        Intent intent = getIntent();
        mUri = intent.getData();
        Log.d(TAG, "Ready to play " + mUri.getPath());
		mLocalPlay = intent.getBooleanExtra(Consts.EXTRA_LOCAL_PLAY, false);
        setContentView(R.layout.videoview);
        if (!mLocalPlay) {
        	mVideoFileLen = PreviewRecvingFile.mFileLen;

		    // Created on the main thread during onCreate, so handleMessage runs there even for
		    // messages posted from the timer thread.
		    currentHandler = new Handler() {
		        public void handleMessage(Message msg) {
		            switch (msg.what) {
		                case MSG_START_VIDEO:
		                    startVideo();
		                    break;
		                case MSG_STOP_VIDEO:
		                    stopVideo();
		                    break;
		                case MSG_SEEK_COMPLETE:
		                	mSeekComplete = true;
		                    break;
		            }
		        }
		    };

		    // Poll playback and download progress to resume playing once enough data has arrived
		    timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The first tick can come 10 ms after scheduling, before mVideoView is
					// assigned below, hence the null check.
					if(mVideoView != null) {
						long curPosition = mVideoView.getCurrentPosition();
						long duration = mVideoView.getDuration();
						int previewPercent = PreviewRecvingFile.mPreviewRecvingPercent;
				        if (duration > 0) {
	                        if (previewPercent != 100) {
	                            // Example: for a 104,857,600-byte file stopped at 40 percent,
	                            // receiving 46 percent gives 6 * 104857600 / 100 = 6,291,456,
	                            // which exceeds the threshold and resumes playback. At 45 percent
	                            // the result is exactly 5,242,880, which is not greater, so
	                            // playback keeps waiting.
	                            if (!mIsPlaying &&
	                                ((previewPercent - mStopPercent) * mVideoFileLen) / 100 > VIDEO_BUFFER_SIZE) {
	                            	mStopPercent = previewPercent;
	                                Message msg = currentHandler.obtainMessage(MSG_START_VIDEO);
	                                msg.sendToTarget();	// Just send it to play it
	                                return;
	                            }
	                        } else if (!mIsPlaying && mVideoDuration != curPosition) {	// previewPercent == 100 now
	                            Message msg = currentHandler.obtainMessage(MSG_START_VIDEO);
	                            msg.sendToTarget();
	                        }
		                    if (duration != -1 && mIsPlaying) {
		                    	// Ticks come every 200 ms, so normal playback moves well under
		                    	// 1000 ms between them. A larger jump is left unrecorded until
		                    	// mSeekComplete adopts it.
		                    	if (Math.abs(curPosition - mCurrentPosition) < 1000) {  //test if user did not fast forward
		                    		mVideoDuration = duration;
		                    		mCurrentPosition = curPosition;
		                    	}
		                    }
		                    // After the delayed seek message, the next tick adopts the position
		                    // the user moved to.
		                    if (mSeekComplete) {
		                    	mSeekComplete = false;
		                    	mCurrentPosition = curPosition;
		                    }
				        }
					}
				}
			}, 10, 200);
		}

        mVideoView = (VideoView) findViewById(R.id.surface_view);

        mFirstPrepared = true;
        mVideoView.setVideoURI(mUri);
			
        mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
        mVideoView.setMediaController(new MediaController(this));

		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnSeekCompleteListener(this);

		// An early reading. While playing, the timer replaces it with the player's duration.
		mVideoDuration = mVideoView.getDuration();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rescales the video to the new screen shape, for example after a rotation.
		if (mVideoView != null)
			mVideoView.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Keys other than back return false without calling the superclass. Back also sets
	 * PreviewRecvingFile.cancelSafe before finishing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (progressDialog != null) {
	    		progressDialog.dismiss();
	    		progressDialog = null;
	    	}
	        if (timer != null)
	        	timer.cancel();
	        PreviewRecvingFile.cancelSafe = true;
            finish();
            handled = true;
	    }
	    return handled;
	}

	@Override
	protected void onDestroy() {
		// However the player closes, the polling stops with it.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Once playback has run (duration above zero), the error is absorbed. Otherwise the URI
		// goes to another app through ACTION_VIEW, typed from FileManagerActivity's static table.
		if (mVideoDuration > 0) {
		} else {
			Uri uri = mUri;
		    /* get mimetype of a file */
			String mimeType = FileManagerActivity.mMimeTypes.getMimeType(uri.getLastPathSegment());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mimeType);
			startActivity(intent);
			finish();
		}
		return true;
	}

    /**
     * The mIsPlaying guard lets repeated start messages from the timer do nothing while playing.
     * The seek restores the position saved before the stop.
     */
    void startVideo() {
    	if (!mIsPlaying) {
        	mIsPlaying = true;
            mVideoView.start();
            mVideoView.seekTo(mCurrentPosition);
            if (progressDialog != null) {
            	progressDialog.dismiss();
            	progressDialog = null;
            }
    	}
    }

    /**
     * Suspend and resume reload the player, then the seek returns to the saved position. The
     * indeterminate, cancelable dialog stays up until startVideo dismisses it.
     */
    void stopVideo() {
    	if (mIsPlaying) {
	        // The timer measures new data from this percentage; set first, as the timer acts
	        // once mIsPlaying is false.
	        mStopPercent = PreviewRecvingFile.mPreviewRecvingPercent;
        	mIsPlaying = false;
            mVideoView.getCurrentPosition();
            mVideoView.suspend();
            mVideoView.resume();
            mVideoView.seekTo(mCurrentPosition);
            progressDialog = ProgressDialog.show(this, getString(R.string.buffer_title), getString(R.string.buffer_message), true, true);
    	}
    }
    
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only code 901 with a nonzero extra is checked. An unknown duration (-1) returns false.
        if (what == 901) {
            if (extra == 0)
                return true;

            long curPosition = mVideoView.getCurrentPosition();
            long duration = mVideoView.getDuration();
            if (duration == -1)
                return false;

            // Example: with mVideoDuration 600000 and position 240000, 40 + 10 = 50, which is at
            // least a received 48 percent, so playback stops to buffer.
            int previewPercent = PreviewRecvingFile.mPreviewRecvingPercent;
            // Pause for buffering when playback comes within 10 percent of the received part
            if (mIsPlaying && previewPercent != 100 && ((curPosition * 100) / mVideoDuration) + 10 >= previewPercent
                    && currentHandler != null) {
                Message msg = currentHandler.obtainMessage(MSG_STOP_VIDEO);
                msg.sendToTarget();
            }
        }
		return true;
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end before the download finishes means the received data ran out, so
        // playback stops to buffer.
        if (PreviewRecvingFile.mPreviewRecvingPercent != 100 && currentHandler != null) {
            Message msg = currentHandler.obtainMessage(MSG_STOP_VIDEO);
            msg.sendToTarget();
        }
    }

	@Override
    public void onPrepared(MediaPlayer mp) {
		if (mFirstPrepared) {
			mVideoView.start();
			mIsPlaying = true;
			mFirstPrepared = false;
		}
    }

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if(currentHandler != null) {
	    	Message msg = currentHandler.obtainMessage(MSG_SEEK_COMPLETE);
	    	// Flagging the seek only after 1000 ms gives the player time to settle before the
	    	// timer adopts the new position.
	    	currentHandler.sendMessageDelayed(msg, 1000);
		}
	}

}
