// Stand-in for the in-app billing helper: a purchase of one product.
package de.taltanex.studios.tinynotes.util;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
