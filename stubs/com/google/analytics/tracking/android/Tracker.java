// Stand-in for the Google Analytics Tracker: sends nothing, logs each event under the tag
// "EasyTracker".
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	Tracker() {
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i(EasyTracker.TAG, "trackEvent: category=" + category + ", action=" + action + ", label=" + label + ", value=" + value);
	}
}
