package com.branorix.billing;

import com.branorix.billing.util.IabResult;
import com.branorix.billing.util.Inventory;
import com.branorix.billing.util.Purchase;

import java.util.List;

/**
 * Event listeners.
 */
public interface BillingListener {
	
	/**
	 * Setup has finished.
	 */
	void onIabSetupFinished(IabResult result);
	
	/**
	 * Inventory has been queryed.
	 */
	void onQueryInventoryFinished(IabResult result, Inventory inventory);
	
	/**
	 * On puschase finished.
	 */
	void onIabPurchaseFinished(IabResult result, Purchase purchase);
	
	/**
	 * Consume has finished.
	 */
	void onConsumeFinished(IabResult result, Purchase purchase);
	
	/**
	 * On finished conume multi.
	 */
	void onConsumeMultiFinished(List<IabResult> results, List<Purchase> purchases);
}
