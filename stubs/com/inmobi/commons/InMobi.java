// Stand-in for the InMobi ads SDK setup: there is no ad network, so nothing is set up.
package com.inmobi.commons;

import android.app.Activity;

public class InMobi {
	private InMobi() {
	}

	public static void initialize(Activity activity, String appId) {
	}
}
