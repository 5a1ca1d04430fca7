/*
 * Builds two adapters over one PurchaseCollection and counts each adapter's onChanged calls.
 * Purchases are then added and removed only through the collection. The test checks the adapter's
 * row count, its item order, a row's text, and that only the adapter created last was notified, 4
 * times for this sequence.
 */
package com.branorix.billing;

import static org.junit.Assert.assertEquals;

import android.database.DataSetObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branorix.billing.util.Store;
import com.melvinia.onlineshield.ShopProducts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: PurchaseAdapter lists a PurchaseCollection, one row a SKU, and follows its changes. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAdapterTest {

	@Test
	public void adapterFollowsTheCollection() {
		PurchaseCollection purchases = new PurchaseCollection();
		PurchaseAdapter first = new PurchaseAdapter(RuntimeEnvironment.getApplication(), purchases);
		PurchaseAdapter adapter = new PurchaseAdapter(RuntimeEnvironment.getApplication(), purchases);
		// One counter slot per adapter: index 0 for first, index 1 for adapter.
		int[] changes = new int[2];
		first.registerDataSetObserver(counter(changes, 0));
		adapter.registerDataSetObserver(counter(changes, 1));

		for (String sku : new ShopProducts().getAvailableSkus())
			purchases.addPurchase(Store.purchase(sku, "a"));
		purchases.addPurchase(Store.purchase("monthly_subscription", "b"));
		// Replaces the entry holding token "b", which is why item 0 carries "c".
		purchases.addPurchase(Store.purchase("monthly_subscription", "c"));	// same SKU: replaced
		// A SKU not in the collection leaves the count unchanged.
		purchases.removePurchase("unknown");
		// Two rows remain: one for upgrade_to_flatrate and one for monthly_subscription.
		assertEquals(2, adapter.getCount());
		assertEquals("c", adapter.getItem(0).getToken());
		// A null convertView makes the adapter build a new row; the FrameLayout serves only as the
		// parent argument.
		TextView row = (TextView) adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("SKU: upgrade_to_flatrate, state: 0", row.getText().toString());

		// Removal by position; row 0 is the monthly_subscription entry.
		purchases.removePurchase(0);
		assertEquals(1, adapter.getCount());
		// only the last adapter set on a collection follows it
		assertEquals(0, changes[0]);
		assertEquals(4, changes[1]);
	}

	/**
	 * The array is used because the anonymous observer can only capture effectively final locals;
	 * it increments the slot it was given.
	 */
	private static DataSetObserver counter(int[] changes, int i) {
		return new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[i]++;
			}
		};
	}
}
