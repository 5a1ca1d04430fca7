// Stand-in for the store's in-app billing helper: the result of an inventory query.
package com.branorix.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * SKU details and owned purchases, each keyed by SKU; null for an unknown or unowned SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	Inventory() {
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuDetails.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchases.put(p.getSku(), p);
	}
}
