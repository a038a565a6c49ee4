package com.galtatix.homecloud.filemanager.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

	private Map<String, String> mMimeTypes = new HashMap<String, String>();
	
	public void put(String extension, String mimetype) {
		mimetype = mimetype.toLowerCase();
		mMimeTypes.put(extension, mimetype);
	}
	
	public String get(String extension) {
		String mimetype = mMimeTypes.get(extension);
		if (mimetype == null) {
			mimetype = "*/*";
		}
		return mimetype;
	}

	public String getMimeType(String filename) {
		String extension = FileUtils.getExtension(filename);
		String mimetype;

		if (extension.length() > 0) {
	        MimeTypeMap sMimeMap = MimeTypeMap.getSingleton();
			String ext = extension.substring(1);
			ext = ext.toLowerCase();
	        mimetype = sMimeMap.getMimeTypeFromExtension(ext);
			if (mimetype != null) {
				return mimetype;
			}
		}
		
        // The local lookup keeps the extension whole and lowercased, so a key given to put only
        // matches here if it is already lowercase.
        extension = extension.toLowerCase();
		mimetype = mMimeTypes.get(extension);
		if (mimetype == null) {
			mimetype = "*/*";
		}
		
		return mimetype;
	}
}
