package com.branorix.billing.util;

/** Test side of the store stand-in: what the store owns and what the next purchase flow pays. */
public final class Store {

	public static Purchase purchase(String sku, String token) {
		return new Purchase(sku, token);
	}

	public static void own(String sku, String token) {
		synchronized (IabHelper.sOwned) {
			IabHelper.sOwned.add(new Purchase(sku, token));
		}
	}

	/** The next purchase flow for sku ends paid with token. */
	public static void pay(String sku, String token) {
		synchronized (IabHelper.sOwned) {
			IabHelper.sPendingPaid = new Purchase(sku, token);
		}
	}

	public static int owned() {
		synchronized (IabHelper.sOwned) {
			return IabHelper.sOwned.size();
		}
	}

	/** Statics outlive a test: called after each test that changes them. */
	public static void clear() {
		synchronized (IabHelper.sOwned) {
			IabHelper.sOwned.clear();
			IabHelper.sPendingPaid = null;
		}
	}
}
