// Stand-in for the Vitamio player library, which is not served here: plays nothing. It prepares
// on setVideoURI, tells the listeners and keeps its position and playing state, decoding nothing.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import io.vov.vitamio.MediaPlayer;

import java.io.File;

public class VideoView extends TextView {
	public static final int VIDEO_LAYOUT_SCALE = 1;

	private final MediaPlayer mPlayer = new MediaPlayer();
	// Callbacks are posted, as a player's are, so listeners set after setVideoURI hear them.
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Uri mUri;
	private volatile boolean mPrepared;
	private volatile long mPosition;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoURI(Uri uri) {
		mUri = uri;
		mPosition = 0;
		open();
	}

	/** Prepares, or reports an error (what 1) for a file: URI whose file is missing. */
	private void open() {
		mPrepared = false;
		mHandler.post(new Runnable() {
			public void run() {
				File file = file();
				if (file != null && !file.exists()) {
					if (mOnErrorListener != null)
						mOnErrorListener.onError(mPlayer, 1, 0);
					return;
				}
				mPrepared = true;
				if (mOnPreparedListener != null)
					mOnPreparedListener.onPrepared(mPlayer);
			}
		});
	}

	/** The file behind a file: (or scheme-less) URI, else null. */
	private File file() {
		String scheme = mUri.getScheme();
		return scheme == null || scheme.equals("file") ? new File(mUri.getPath()) : null;
	}

	/** Nothing is decoded, so quality, controller and layout change nothing. */
	public void setVideoQuality(int quality) {
	}

	public void setMediaController(MediaController controller) {
	}

	public void setVideoLayout(int layout, float aspectRatio) {
	}

	/** Nothing plays to its end, so completion is never reported. */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}

	/**
	 * No stream is read, so the file's current length in bytes stands in for the duration in ms;
	 * -1 (unknown) until prepared, for a URI that is no file, or while the file is empty.
	 */
	public long getDuration() {
		File file = mUri == null ? null : file();
		return mPrepared && file != null && file.length() > 0 ? file.length() : -1;
	}

	/** Where seekTo left it: the position does not advance, as nothing plays. */
	public long getCurrentPosition() {
		return mPosition;
	}

	public void start() {
		setText("Playing " + mUri.getLastPathSegment());
	}

	public void seekTo(long msec) {
		mPosition = msec;
		mHandler.post(new Runnable() {
			public void run() {
				if (mOnSeekCompleteListener != null)
					mOnSeekCompleteListener.onSeekComplete(mPlayer);
			}
		});
	}

	/** Releases the player; resume prepares it again at the kept position. */
	public void suspend() {
		mPrepared = false;
		setText("Stopped");
	}

	public void resume() {
		open();
	}
}
