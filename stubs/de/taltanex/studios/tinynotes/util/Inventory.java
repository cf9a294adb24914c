// Stand-in for the in-app billing helper: products and purchases known to the store. The
// stand-in store has no purchases.
package de.taltanex.studios.tinynotes.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mDetails = new HashMap<String, SkuDetails>();

	public Inventory() {
	}

	void addSkuDetails(String sku, SkuDetails details) {
		mDetails.put(sku, details);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return false;
	}
}
