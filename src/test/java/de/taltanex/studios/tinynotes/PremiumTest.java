/*
 * Opens BillingActivity under different preferences and checks its label, buy button and logged
 * events. One case is a user without premium status whose purchase fails, the other a user with
 * that status, removed locally. The last test compares the private public key of the billing
 * screen's IabHelper with that of the list screen's.
 */
package de.taltanex.studios.tinynotes;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.taltanex.studios.tinynotes.util.IabHelper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PremiumTest extends AppTest {
	/**
	 * setup() takes a fresh activity through create, start and resume, so each call reads the
	 * preferences anew.
	 */
	private BillingActivity billing() {
		return Robolectric.buildActivity(BillingActivity.class).setup().get();
	}

	@Test
	public void priceFailedPurchaseAndRemoveLocalStatus() {
		prefs.edit().putBoolean("prefDropboxConnectionStatus", true).commit();
		BillingActivity b = billing();
		TextView cost = (TextView) b.findViewById(R.id.label_cost);
		// IabHelper.queryInventoryAsync gives each queried product the price "0,99 €".
		assertEquals("Premium Cost: 0,99 €", cost.getText().toString());
		View buy = b.findViewById(R.id.btn_purchase);
		assertTrue(buy.isShown() && buy.isEnabled());
		buy.performClick();
		// launchPurchaseFlow answers with billing unavailable, so a purchase_error event is logged
		// and no premium_status is written.
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").toString().contains("label=purchase_error"));
		assertFalse(prefs.contains("premium_status"));

		prefs.edit().putBoolean("premium_status", true).putBoolean("prefDropboxConnectionStatus", false).commit();
		b = billing();
		cost = (TextView) b.findViewById(R.id.label_cost);
		assertEquals("You are a premium member! Thank you!", cost.getText().toString());
		assertFalse(b.findViewById(R.id.btn_purchase).isShown());
		((ViewGroup) cost.getParent()).getChildAt(2).performClick();
		assertFalse(prefs.contains("premium_status"));
	}

	/**
	 * Reads the private mPublicKey field of a helper.
	 */
	private static Object key(IabHelper helper) throws Exception {
		Field f = IabHelper.class.getDeclaredField("mPublicKey");
		f.setAccessible(true);
		return f.get(helper);
	}

	@Test
	public void listAndBillingUseTheSameKey() throws Exception {
		assertEquals(key(billing().mHelper), key(startList().mHelper));
	}
}
