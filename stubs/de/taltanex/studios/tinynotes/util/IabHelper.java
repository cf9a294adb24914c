// Stand-in for the in-app billing helper: a store that always answers unpaid. Setup and queries
// succeed at once, a purchase always fails, so nothing is ever bought.
package de.taltanex.studios.tinynotes.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final String PRICE = "0,99 €";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** The app's public key, against which a real store's purchases would be verified. */
	private final String mPublicKey;

	public IabHelper(Context context, String base64PublicKey) {
		mPublicKey = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful"));
		}
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				inv.addSkuDetails(sku, new SkuDetails(PRICE));
			}
		}
		if (listener != null) {
			listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful"), inv);
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (listener != null) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing unavailable, no purchase made"), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
