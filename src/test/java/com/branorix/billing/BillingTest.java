/*
 * Drives one Billing through setup, inventory queries, purchases and consumes. The main looper is
 * idled after each call so queued results reach the listener. Each callback is logged as its name,
 * its success flag and the billing state read inside the callback. Calls made when the state is
 * not READY leave no log entry, which is how the expected list shows they were dropped. Store
 * prepares what the store owns and what the next purchase pays.
 */
package com.branorix.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.branorix.billing.util.IabResult;
import com.branorix.billing.util.Inventory;
import com.branorix.billing.util.Purchase;
import com.branorix.billing.util.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The billing state machine: one store operation at a time, Ready again before the listener hears. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String SKU = "upgrade_to_flatrate";
	private final List<String> heard = new ArrayList<String>();
	private Billing billing;
	private Purchase owned;

	@After
	public void tearDown() {
		// Store's data is static, so it must be cleared or the owned purchases would carry into
		// the next test.
		Store.clear();
	}

	@Test
	public void eventsRunInOrder() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		billing = new Billing(activity, new BillingListener() {
			public void onIabSetupFinished(IabResult r) { hear("setup", r); }
			// Keeps the purchase from the latest query so that consumeItem can be given it later.
			public void onQueryInventoryFinished(IabResult r, Inventory inv) { hear("query", r); owned = inv.getPurchase(SKU); }
			public void onIabPurchaseFinished(IabResult r, Purchase p) { hear("purchase", r); }
			public void onConsumeFinished(IabResult r, Purchase p) { hear("consume", r); }
			// Logs the number of purchases consumed together with the first result only.
			public void onConsumeMultiFinished(List<IabResult> r, List<Purchase> p) { hear("consume " + p.size(), r.get(0)); }
		}, "key", 1024);
		billing.queryInventory(new String[] {SKU});	// before setup: dropped
		billing.startSetup();
		// Read before idling: setup has started but its result has not been delivered yet.
		assertEquals(BillingState.SETUP, billing.getState());
		idle();
		billing.queryInventory(new String[] {SKU});
		// The query above is still waiting for the looper, so this purchase arrives outside READY.
		billing.purshaseItem(activity, SKU);	// while querying: dropped
		idle();
		// No payment is queued, so this flow ends with the logged "purchase false".
		billing.purshaseItem(activity, SKU);
		idle();
		Store.pay(SKU, "t");
		billing.purshaseItem(activity, SKU);
		idle();
		// This query now finds the paid purchase and stores it in owned.
		billing.queryInventory(new String[] {SKU});
		idle();
		billing.consumeItem(owned);
		idle();
		Store.own(SKU, "t1");
		Store.own("monthly_subscription", "t2");
		// Consumes two owned purchases in one call. The final count of 0 shows both were removed,
		// along with the one consumed before.
		billing.consumeItem(Arrays.asList(Store.purchase(SKU, "t1"), Store.purchase("monthly_subscription", "t2")));
		idle();
		assertEquals(Arrays.asList("setup true READY", "query true READY", "purchase false READY", "purchase true READY",
				"query true READY", "consume true READY", "consume 2 true READY"), heard);
		assertEquals(0, Store.owned());
	}

	private void hear(String what, IabResult result) {
		// The state is read inside the callback, so "READY" proves Billing returned to READY
		// before notifying.
		heard.add(what + " " + result.isSuccess() + " " + billing.getState());
	}

	private static void idle() {
		// Runs every task queued on the main looper, including the callbacks posted by Billing.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
