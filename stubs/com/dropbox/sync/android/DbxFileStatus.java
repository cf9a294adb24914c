// Stand-in for the Dropbox Sync API: sync state of an open file.
package com.dropbox.sync.android;

public class DbxFileStatus {
	/** Whether the file's content is available on this device. */
	public final boolean isCached;

	DbxFileStatus(boolean isCached) {
		this.isCached = isCached;
	}
}
