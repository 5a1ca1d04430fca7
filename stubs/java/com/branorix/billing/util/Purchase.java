// Stand-in for the store's in-app billing helper: one owned purchase.
package com.branorix.billing.util;

/**
 * Only test code in this package can create one; the app itself never does.
 */
public class Purchase {
	private final String mSku;
	private final String mToken;

	Purchase(String sku, String token) {
		mSku = sku;
		mToken = token;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	/** 0: purchased. A purchase the helper reports is always a completed one. */
	public int getPurchaseState() {
		return 0;
	}
}
