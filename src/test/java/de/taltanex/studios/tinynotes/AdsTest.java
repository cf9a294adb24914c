/*
 * Checks how the note list shows ads. A non-premium user gets one banner in the list layout and,
 * after enough calls to showAdvertisements, a row whose button opens BillingActivity. A premium
 * user gets no banner until premium_status_showanyway is true and the ads are shown again.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.inmobi.monetization.IMBanner;

import org.junit.Test;

public class AdsTest extends AppTest {
	/**
	 * Counts only direct children of list_layout that are IMBanner views, so a banner nested
	 * deeper would not be counted.
	 */
	private static int banners(NoteListActivity a) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.list_layout);
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof IMBanner) n++;
		}
		return n;
	}

	@Test
	public void nonPremiumGetsBannerAndRemoveAdsRow() {
		NoteListActivity a = startList();
		assertEquals(1, banners(a));
		// The row comes on a coin flip: show the ads again until it does.
		for (int i = 0; i < 60 && a.findViewById(R.id.adremove_layout) == null; i++) {
			a.showAdvertisements();
		}
		// If sixty calls never add the row, findViewById returns null here and the test fails on
		// the next line.
		ViewGroup row = (ViewGroup) a.findViewById(R.id.adremove_layout);
		assertTrue(row.isShown());
		// Child 1 of the row is the control that starts billing.
		row.getChildAt(1).performClick();
		assertEquals(BillingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void premiumGetsNoBannerUnlessShowAnyway() {
		prefs.edit().putBoolean("premium_status", true).commit();
		NoteListActivity a = startList();
		assertEquals(0, banners(a));
		// A false show-anyway flag keeps the banner hidden. Only true brings back exactly one
		// banner when showAdvertisements runs again.
		prefs.edit().putBoolean("premium_status_showanyway", false).commit();
		a.showAdvertisements();
		assertEquals(0, banners(a));
		prefs.edit().putBoolean("premium_status_showanyway", true).commit();
		a.showAdvertisements();
		assertEquals(1, banners(a));
	}
}
