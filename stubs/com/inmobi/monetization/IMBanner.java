// Stand-in for the InMobi ads SDK banner: a plain view showing "Ad"; loading always succeeds at
// once.
package com.inmobi.monetization;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class IMBanner extends TextView {
	private IMBannerListener mListener;

	public IMBanner(Activity activity, String appId, int slotSize) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setIMBannerListener(IMBannerListener listener) {
		mListener = listener;
	}

	public void loadBanner() {
		if (mListener != null) {
			mListener.onBannerRequestSucceeded(this);
		}
	}

	public void destroy() {
		mListener = null;
	}
}
