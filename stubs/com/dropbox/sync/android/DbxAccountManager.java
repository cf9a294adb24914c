// Stand-in for the Dropbox Sync API: account linking. Linking is a plain stand-in that needs no
// sign-in; the linked state is kept in this stand-in's own preferences file.
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class DbxAccountManager {
	static final String PREFS = "dropbox_stub";
	static final String KEY_LINKED = "linked";

	private final Context mContext;

	private DbxAccountManager(Context context) {
		Context app = context.getApplicationContext();
		mContext = (app != null) ? app : context;
	}

	public static DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
		return new DbxAccountManager(context);
	}

	static boolean isLinked(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LINKED, false);
	}

	static void setLinked(Context context, boolean linked) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LINKED, linked).commit();
	}

	public boolean hasLinkedAccount() {
		return isLinked(mContext);
	}

	/** Returns null when no account is linked. */
	public DbxAccount getLinkedAccount() {
		return hasLinkedAccount() ? new DbxAccount(mContext) : null;
	}

	/** Unlinks the account; the files in the Dropbox folder stay. */
	public void unlink() {
		setLinked(mContext, false);
	}

	/** Starts DbxLinkActivity, which links at once and returns RESULT_OK for requestCode. */
	public void startLink(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, DbxLinkActivity.class), requestCode);
	}
}
