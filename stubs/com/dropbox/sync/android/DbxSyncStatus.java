// Stand-in for the Dropbox Sync API: sync state of a whole file system.
package com.dropbox.sync.android;

public class DbxSyncStatus {
	private final boolean inProgress;

	DbxSyncStatus(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public boolean anyInProgress() {
		return inProgress;
	}

	/** The stand-in never fails a sync, so there is no failure to report. */
	public DbxException anyFailure() {
		return null;
	}
}
