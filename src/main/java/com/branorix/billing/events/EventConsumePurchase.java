/*
 * An event that carries the purchases to consume. The single-purchase constructor wraps its
 * argument in a new one-element list. The list constructor keeps the caller's list, so later
 * changes to that list show through getPurchases and size.
 */
package com.branorix.billing.events;

import com.branorix.billing.statemachine.Event;
import com.branorix.billing.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class EventConsumePurchase extends Event {
	private List<Purchase> mPurchases;

	public EventConsumePurchase(int evenId, Purchase purchase) {
		super(evenId);
		mPurchases = new ArrayList<Purchase>(1);
		mPurchases.add(purchase);
	}

	public EventConsumePurchase(int evenId, List<Purchase> purchases) {
		super(evenId);
		mPurchases = purchases;
	}

	public int size() {
		return mPurchases.size();
	}

	public List<Purchase> getPurchases() {
		return mPurchases;
	}
}
