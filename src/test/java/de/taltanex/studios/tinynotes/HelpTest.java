/*
 * Checks the help screen. It opens on page 1 of four titled pages, and its help texts use Roboto
 * bold, regular and italic. Its show-ads checkbox is visible only to premium users and sets
 * premium_status_showanyway when clicked.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpTest extends AppTest {
	/**
	 * Moves the pager to the last page, index 3, and idles the main looper so the page change
	 * settles before the caller looks up views.
	 */
	private HelpActivity open() {
		HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ViewPager pager = a.mViewPager;
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void pagesFontsAndShowAdsBox() {
		prefs.edit().putBoolean("premium_status", true).commit();
		HelpActivity a = open();
		ViewPager pager = a.mViewPager;
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("SYNCHRONIZATION GENERAL CUSTOMIZATION PREMIUM", pager.getAdapter().getPageTitle(0) + " "
				+ pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2) + " " + pager.getAdapter().getPageTitle(3));
		assertEquals("fonts/Roboto-Bold.ttf", font(a, R.id.help_gen_q_howtosave));
		assertEquals("fonts/Roboto-Regular.ttf", font(a, R.id.help_prem_a_expire));
		assertEquals("fonts/Roboto-Italic.ttf", font(a, R.id.help_gen_intro));
		View box = a.findViewById(R.id.checkBox_showAds);
		assertTrue(box.isShown());
		box.performClick();
		assertTrue(prefs.getBoolean("premium_status_showanyway", false));

		prefs.edit().putBoolean("premium_status", false).commit();
		// With premium off, a freshly opened help screen hides the checkbox.
		assertFalse(open().findViewById(R.id.checkBox_showAds).isShown());
	}

	/**
	 * Reads the family name Robolectric records for the view's typeface, which for these views is
	 * the asset path of the font file.
	 */
	private static String font(HelpActivity a, int id) {
		return shadowOf(((TextView) a.findViewById(id)).getTypeface()).getFontDescription().getFamilyName();
	}
}
