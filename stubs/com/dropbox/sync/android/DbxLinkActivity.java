// Stand-in for the Dropbox Sync API: the sign-in screen. It links the account and finishes with
// RESULT_OK at once.
package com.dropbox.sync.android;

import android.app.Activity;
import android.os.Bundle;

public class DbxLinkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DbxAccountManager.setLinked(getApplicationContext(), true);
		setResult(RESULT_OK);
		finish();
	}
}
