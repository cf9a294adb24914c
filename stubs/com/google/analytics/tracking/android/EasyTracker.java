// Stand-in for the Google Analytics EasyTracker: sends nothing, logs each call under the tag
// "EasyTracker".
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {
	static final String TAG = "EasyTracker";

	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart: " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop: " + activity.getClass().getSimpleName());
	}
}
