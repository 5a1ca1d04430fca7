// Stand-in for the store's in-app billing helper: setup succeeds, the SKU catalogue comes from
// the data file sku_details.properties on the class path, nothing is owned and a purchase flow
// ends unpaid.
package com.branorix.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Every listener is called later on the main thread, as the store's answers arrive there.
 */
public class IabHelper {

	/**
	 * Test seam: the purchases the store reports as owned. Empty; only test code in this package
	 * adds to it (a paid purchase flow and a consume change it too).
	 */
	static final List<Purchase> sOwned = new ArrayList<Purchase>();

	/**
	 * Test seam: when test code sets this, the next purchase flow for its SKU ends paid with it.
	 * Otherwise every purchase flow ends unpaid.
	 */
	static Purchase sPendingPaid;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase flow in progress: its listener (null when none), request code and SKU.
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private int mPurchaseRequestCode;
	private String mPurchaseSku;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		mHandler.post(() -> {
			Inventory inv = new Inventory();
			synchronized (sOwned) {
				for (Purchase p : sOwned) {
					inv.addPurchase(p);
				}
			}
			IabResult result = new IabResult(0, "Inventory refreshed.");
			if (querySkuDetails && moreSkus != null) {
				Properties catalogue = new Properties();
				try (InputStream in = IabHelper.class.getResourceAsStream("/sku_details.properties")) {
					if (in == null) {
						throw new IOException("sku_details.properties not on the class path");
					}
					catalogue.load(new InputStreamReader(in, StandardCharsets.UTF_8));
					for (String sku : moreSkus) {
						if (catalogue.getProperty(sku + ".title") != null) {
							inv.addSkuDetails(new SkuDetails(sku,
									catalogue.getProperty(sku + ".title"),
									catalogue.getProperty(sku + ".description"),
									catalogue.getProperty(sku + ".price")));
						}
					}
				} catch (IOException e) {
					result = new IabResult(6, "Error refreshing inventory: " + e.getMessage());
				}
			}
			listener.onQueryInventoryFinished(result, inv);
		});
	}

	/**
	 * No store screen opens here: the flow ends on its own on the main thread, unless
	 * handleActivityResult ends it first.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener) {
		mPurchaseListener = listener;
		mPurchaseRequestCode = requestCode;
		mPurchaseSku = sku;
		mHandler.post(() -> handleActivityResult(requestCode, Activity.RESULT_CANCELED, null));
	}

	/**
	 * Ends the pending purchase flow with this request code and returns true; false when there is
	 * none. The flow ends paid only with a purchase test code put in sPendingPaid.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		Purchase paid = null;
		synchronized (sOwned) {
			if (sPendingPaid != null && sPendingPaid.getSku().equals(mPurchaseSku)) {
				paid = sPendingPaid;
				sPendingPaid = null;
				sOwned.add(paid);
			}
		}
		if (paid != null) {
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), paid);
		} else {
			listener.onIabPurchaseFinished(new IabResult(1, "User canceled: " + mPurchaseSku + " not purchased."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mHandler.post(() -> listener.onConsumeFinished(purchase, consume(purchase)));
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		mHandler.post(() -> {
			List<IabResult> results = new ArrayList<IabResult>();
			for (Purchase p : purchases) {
				results.add(consume(p));
			}
			listener.onConsumeMultiFinished(purchases, results);
		});
	}

	private IabResult consume(Purchase p) {
		synchronized (sOwned) {
			if (sOwned.removeIf(o -> o.getToken().equals(p.getToken()))) {
				return new IabResult(0, "Successful consume of sku " + p.getSku());
			}
		}
		return new IabResult(8, "Item not owned: " + p.getSku());
	}
}
