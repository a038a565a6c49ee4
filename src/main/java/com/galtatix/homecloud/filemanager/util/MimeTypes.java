package com.galtatix.homecloud.filemanager.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

	private Map<String, String> mMimeTypes = new HashMap<String, String>();
	
	public void put(String type, String extension) {
		extension = extension.toLowerCase();
		mMimeTypes.put(type, extension);
	}
	
	public String get(String type) {
		String mimetype = mMimeTypes.get(type);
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
		
        extension = extension.toLowerCase();
		mimetype = mMimeTypes.get(extension);
		if (mimetype == null) {
			mimetype = "*/*";
		}
		
		return mimetype;
	}
}
