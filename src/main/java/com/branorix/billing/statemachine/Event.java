/*
 * Pairs an integer event id with a Bundle of extras. The one-argument constructor creates an empty
 * Bundle, and the two-argument constructor keeps the caller's Bundle.
 */
package com.branorix.billing.statemachine;

import android.os.Bundle;

public class Event {
	
	protected int mEvent = 0;
	protected Bundle mData = null;

	public Event(int event) {
		mEvent = event;
		mData = new Bundle();
	}
	
	public Event(int event, Bundle extras) {
		mEvent = event;
		mData = extras;
	}
	
	public int getEventId() {
		return mEvent;
	}
	
	public Bundle getExtras() {
		return mData;
	}

}
