/*
 * Holds three IconifiedText lists and a noMedia flag together as one result.
 */
package com.galtatix.homecloud.filemanager;

import java.util.List;

public class DirectoryContents {
	public List<IconifiedText> listSdCard;
	public List<IconifiedText> listDir;
	public List<IconifiedText> listFile;
	public boolean noMedia;
}
