package com.galtatix.homecloud.filemanager;

import android.graphics.drawable.Drawable;

/**
 * One row of the file list: a name, an info line and an icon.
 */
public class IconifiedText {
	private String mText;
	private String mInfo;
	private Drawable mIcon;
	private boolean mSelected;
	public boolean mIsDir;

	public IconifiedText(String text, String info, Drawable icon) {
		mText = text;
		mInfo = info;
		mIcon = icon;
	}

	public String getText() {
		return mText;
	}

	public String getInfo() {
		return mInfo;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}
}
