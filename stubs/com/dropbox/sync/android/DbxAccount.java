// Stand-in for the Dropbox Sync API: the linked Dropbox account of this app.
package com.dropbox.sync.android;

import android.content.Context;

public class DbxAccount {
	final Context context;

	DbxAccount(Context context) {
		this.context = context;
	}

	boolean isLinked() {
		return DbxAccountManager.isLinked(context);
	}
}
