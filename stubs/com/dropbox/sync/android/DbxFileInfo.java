// Stand-in for the Dropbox Sync API: metadata of one file in the Dropbox.
package com.dropbox.sync.android;

import java.util.Date;

public class DbxFileInfo {
	public final DbxPath path;
	public final Date modifiedTime;

	DbxFileInfo(DbxPath path, Date modifiedTime) {
		this.path = path;
		this.modifiedTime = modifiedTime;
	}
}
