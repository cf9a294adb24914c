// Stand-in for the in-app billing helper: store details of one product.
package de.taltanex.studios.tinynotes.util;

public class SkuDetails {
	private final String mPrice;

	public SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
