/*
 * Walks the pull-parser events to the end of the document. Every <type> start tag with both an
 * extension and a mimetype attribute is added to a new MimeTypes, and tags missing either are
 * skipped.
 */
package com.galtatix.homecloud.filemanager.util;

import android.content.res.XmlResourceParser;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads &lt;MimeTypes&gt;&lt;type extension=".txt" mimetype="text/plain" /&gt;...&lt;/MimeTypes&gt;.
 */
public class MimeTypeParser {

	public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		return parse(in);
	}

	public MimeTypes fromXml(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect it from the document.
		parser.setInput(in, null);
		return parse(parser);
	}

	private MimeTypes parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		MimeTypes mimeTypes = new MimeTypes();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Matches a type tag at any depth, not only under MimeTypes.
			if (event == XmlPullParser.START_TAG && "type".equals(parser.getName())) {
				String extension = parser.getAttributeValue(null, "extension");
				String mimetype = parser.getAttributeValue(null, "mimetype");
				if (extension != null && mimetype != null) {
					mimeTypes.put(extension, mimetype);
				}
			}
		}
		return mimeTypes;
	}
}
