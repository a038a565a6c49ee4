/*
 * Resolves the launching intent's URI to a file name, looks up its MIME type and forwards the same
 * URI to one of two player activities, then finishes itself. onCreate loads the MIME table, and
 * onStart, which the activity lifecycle always runs after onCreate, reads the intent and routes
 * it. A file URI supplies its path directly. A content URI is queried for its stored file path, of
 * which only the last name is kept. A null URI, any other scheme or an unresolved name finishes
 * without launching anything.
 */
package com.galtatix.homecloud.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.galtatix.homecloud.Consts;
import com.galtatix.homecloud.filemanager.util.MimeTypeParser;
import com.galtatix.homecloud.filemanager.util.MimeTypes;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Launch Activity to play video. Videos that are not mp4, 3gpp or quicktime are handed to
 * {@link VideoViewActivity}, the others to {@link AndroidVideoViewActivity}.
 */
public class VideoPlayerActivity extends Activity {
	private Uri mUri;
	private String mAction;
	private MimeTypes	mMimeTypes;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getMimeTypes();
	}

    /**
     * Parses the mimetypes XML resource into mMimeTypes. A parse or read failure is rethrown
     * unchecked, so onCreate fails instead of leaving onStart with no table to look up.
     */
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (IOException e) {
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
    }
	
	@Override
	protected void onStart() {
	    super.onStart();

		// Routing runs on each start and always uses the intent that launched this activity.
		Intent	intent = getIntent();

        mUri = intent.getData();
        mAction = intent.getAction();

        Log.d("VideoPlayerActivity", "mUri=" + mUri);

        if (mUri == null) {
            finish();
        } else {
            String filename = null;
            if (mUri.getScheme().equalsIgnoreCase("file")) {
                filename = mUri.getPath();
            } else if (mUri.getScheme().equalsIgnoreCase("content")) {
                // Asks the content provider for the single DATA column, which holds a file system
                // path.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
    
                Cursor cursor = getContentResolver().query(mUri, filePathColumn, null, null, null);
                // No cursor, an empty result or no path leaves filename null, which finishes below.
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filename = cursor.getString(columnIndex);
                    if (filename != null) {
                        File file = new File(filename);
                        // Only the last path component is kept, so the MIME lookup below receives
                        // just the name.
                        filename = file.getName();
                    }
                }
                if (cursor != null)
                    cursor.close();
            } else {
                // Any other scheme finishes at once, and the return skips the logging and lookup
                // below.
                finish();
                return;
            }

            Log.d("VideoPlayerActivity", "filename=" + filename);
            if (filename == null) {
                finish();
            } else {
                String type = mMimeTypes.getMimeType(filename);
                Log.d("VideoPlayerActivity", "type=" + type);
                Intent newintent;
                // mp4, 3gpp and quicktime go to the platform player, everything else to VideoViewActivity
                if (!type.equalsIgnoreCase("video/mp4") && 
                    !type.equalsIgnoreCase("video/3gpp") &&
                    !type.equalsIgnoreCase("video/quicktime")) {
                    newintent = new Intent(this, VideoViewActivity.class);
                    // The original URI is forwarded, not the resolved name, and EXTRA_LOCAL_PLAY
                    // is set to true so the player skips its download-tracking setup.
                    newintent.setData(intent.getData());
                    newintent.putExtra(Consts.EXTRA_LOCAL_PLAY, true);
                } else {
                    newintent = new Intent(this, AndroidVideoViewActivity.class);
                    newintent.setData(intent.getData());
                    newintent.putExtra(Consts.EXTRA_LOCAL_PLAY, true);
                }
                startActivity(newintent);
                // Finishing keeps this routing step off the back stack once the player has been
                // launched.
                finish();
            }
        }
	}
}
