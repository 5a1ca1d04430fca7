/*
 * An event that carries what starting a purchase needs: the Activity, the SKU and a request code,
 * all set once in the constructor. The int request code is boxed into an Integer field.
 */
package com.branorix.billing.events;

import android.app.Activity;

import com.branorix.billing.statemachine.Event;

public class EventStartPurshase extends Event {
	private Activity mActivity;
	private String mSku;
	private Integer mRequestCode;

	public EventStartPurshase(int eventId, Activity activity, String sku, int requestCode) {
		super(eventId);
		this.mActivity = activity;
		this.mSku = sku;
		this.mRequestCode = requestCode;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public String getSku() {
		return mSku;
	}

	public Integer getRequestCode() {
		return mRequestCode;
	}
}
