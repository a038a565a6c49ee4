/*
 * Plays a video in a landscape VideoView, either a local file or one still being received, whose
 * progress is read from PreviewRecvingFile. For a file still arriving, a timer polls every 200 ms
 * and posts messages to a handler built on the creating thread. It pauses playback when the play
 * position nears the received percentage and resumes once reception reaches 100 percent. stopVideo
 * also starts a second timer that resumes playback after enough further data arrives. onPause
 * saves the position and onResume reapplies it, and the back key cancels both timers.
 */
package com.galtatix.homecloud.filemanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galtatix.homecloud.Consts;
import com.galtatix.homecloud.network.PreviewRecvingFile;

import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidVideoViewActivity extends Activity implements
		OnPreparedListener, OnErrorListener, OnCompletionListener,
		OnSeekCompleteListener {
	public static final String TAG = "AndroidVideoViewActivity";
	private VideoView mVideoView;
	private Uri mUri;
	/**
	 * -1 means no saved position; onPause sets it and onResume uses it once.
	 */
	private int mPositionWhenPaused = -1;
	private MediaController mMediaController;
	private MediaPlayer mMediaPlayer;
	private Handler currentHandler;
	private Timer timer;
	protected static final int MSG_START_VIDEO = 100;
	protected static final int MSG_STOP_VIDEO = 101;
	protected static final int MSG_SEEK_COMPLETE = 102;
	/**
	 * Set on each restart so that the poll takes the new position even after a jump; cleared once
	 * the position moves.
	 */
	private volatile boolean mJustStart;
	private boolean mLocalPlay;

	private ProgressDialog progressDialog;

	private long mStartPosition = 0;
	private long mEndPosition;
	private long mVideoDuration = 0;

	/**
	 * Last play position, in ms, that the poll accepted as steady progress; stopVideo rewinds to
	 * it.
	 */
	private volatile long mCurrentPosition = 0;
	private int mLastEndPosition;
	private long mLastFileSize;

	/**
	 * Raised through the handler after a seek completes, so that the next poll takes the new
	 * position without the jump check.
	 */
	private volatile boolean mSeekComplete = false;
	/**
	 * True only while paused for buffering, which keeps such a stop apart from a user's pause.
	 */
	private volatile boolean mBufferingStop = false;
	/**
	 * Non-null while the resume poll runs, so a second stop opens no second dialog or timer.
	 */
	private Timer errorTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri videoUri = intent.getData();
		Log.d(TAG, "Ready to play " + videoUri.getPath());

		mLocalPlay = intent.getBooleanExtra(
				Consts.EXTRA_LOCAL_PLAY, false);
		setContentView(R.layout.android_videoview);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if (!mLocalPlay) {
			currentHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_START_VIDEO: {
						startVideo();
						break;
					}
					case MSG_STOP_VIDEO: {
						stopVideo();
						break;
					}
					case MSG_SEEK_COMPLETE: {
						mSeekComplete = true;
					}
					}
				}
			};

			timer = new Timer();
			// First runs after 10 ms and then every 200 ms on the timer's thread; playback changes
			// go through the handler.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (mVideoView == null) {
						return;
					}
					try {
						long curPosition = mVideoView.getCurrentPosition();
						mVideoDuration = mVideoView.getDuration();
						int previewPercent = PreviewRecvingFile.mPreviewRecvingPercent;

						if (mVideoDuration > 0) {
							if (previewPercent != 100) {
								if (mVideoView.isPlaying()
										&& (100 * curPosition / mVideoDuration + 3) >= previewPercent) {
									Message stopMsg = currentHandler
											.obtainMessage(MSG_STOP_VIDEO);
									stopMsg.sendToTarget();
									return;
								}
							} else {
								// Once the file is fully received, resume if stopped to buffer
								// before the end; a user's pause stays.
								if (mBufferingStop && !mVideoView.isPlaying()
										&& mVideoDuration != curPosition) {
									Message startMsg = currentHandler
											.obtainMessage(MSG_START_VIDEO);
									startMsg.sendToTarget();
								}
							}

							// A position is accepted only while playing and within 1500 ms of the
							// last one, so jumps are filtered out; right after a start, any
							// position is taken.
							if ((mVideoDuration != -1
									&& mVideoView.isPlaying()
									&& Math.abs(curPosition
											- mCurrentPosition) < 1500)
									|| mJustStart) {
								if (mCurrentPosition != curPosition) {
									mJustStart = false;
								}
								mCurrentPosition = curPosition;
							}
							if (mSeekComplete) {
								mSeekComplete = false;
								mCurrentPosition = curPosition;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 10, 200);
		}
		mVideoView = (VideoView) findViewById(R.id.videoview);
		mUri = videoUri;
		mMediaController = new MediaController(this);
		mVideoView.setMediaController(mMediaController);

		mVideoView.setOnErrorListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnPreparedListener(this);

	}

	private void startVideo() {
		if (!mVideoView.isPlaying()) {
			try {
				getEndPosition();
				// Opening the file read-only and closing it again tests that it can be read; if
				// this throws, playback does not start.
				RandomAccessFile fileInput = new RandomAccessFile(
						mUri.getPath(), "r");// 读方式打开
				fileInput.close();
				mVideoView.start();
				mJustStart = true;
				mBufferingStop = false;
				progressDialog.dismiss();
				mMediaController.hide();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stopVideo() {
		if (mVideoView.isPlaying() && mMediaPlayer != null) {
			mLastEndPosition = mMediaPlayer.getCurrentPosition();
			mVideoView.suspend();
			mVideoView.resume();
			mVideoView.pause();
			mBufferingStop = true;
			// After the pause, playback is rewound to the last position the poll accepted.
			mVideoView.seekTo((int) mCurrentPosition);
			// Snapshot of received bytes, the baseline for the resume check below.
			mLastFileSize = getEndPosition();
			if (errorTimer == null) {
				progressDialog = ProgressDialog
						.show(AndroidVideoViewActivity.this,
								getString(R.string.buffer_title),
								getString(R.string.buffer_message), true, true);
				errorTimer = new Timer();
				errorTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						long endPos = getEndPosition();
						// Resumes after more than 5 MiB (5242880 bytes) beyond the snapshot.
						// Because getEndPosition moves in whole percents, a 200,000,000-byte file
						// needs 3 more points (6,000,000 bytes); 2 points give only 4,000,000.
						if (endPos - mLastFileSize > 5 * 1024 * 1024) {
							if (errorTimer != null) {
								errorTimer.cancel();
							}
							errorTimer = null;
							Message startMsg = currentHandler
									.obtainMessage(MSG_START_VIDEO);
							startMsg.sendToTarget();
						}
					}
				}, 0, 1000);
			}
		}
	}

	/**
	 * Estimated bytes received, computed as file length times the received percent over 100:
	 * 200,000,000 at 50 percent gives 100,000,000.
	 */
	public long getEndPosition() {
		long fileLen = PreviewRecvingFile.mFileLen;
		return fileLen * PreviewRecvingFile.mPreviewRecvingPercent / 100;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mMediaPlayer = mp;
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rst = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (errorTimer != null) {
				errorTimer.cancel();
			}
			if (timer != null) {
				timer.cancel();
			}
			// Set before finishing; any other key returns false unhandled.
			PreviewRecvingFile.cancelSafe = true;
			finish();
			rst = true;
			break;
		}

		return rst;
	}

	@Override
	protected void onDestroy() {
		// However the player closes, neither timer keeps polling.
		if (errorTimer != null) {
			errorTimer.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	public void onStart() {
		// onStart runs before onResume, so the seek in onResume applies to this newly started
		// video.
		mVideoView.setVideoURI(mUri);
		mVideoView.start();

		super.onStart();
	}

	@Override
	public void onPause() {
		// Read before stopPlayback releases the player.
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		mVideoView.stopPlayback();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (mPositionWhenPaused >= 0) {
			mVideoView.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
		}
		super.onResume();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Message seekMsg = currentHandler.obtainMessage(MSG_SEEK_COMPLETE);
		// Delayed by 1000 ms; the poll then takes whatever position it reads next.
		currentHandler.sendMessageDelayed(seekMsg, 1000);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mMediaPlayer = mp;
		// VideoView takes no seek listener; each new player reports its seeks here.
		mp.setOnSeekCompleteListener(this);
	}

}
