/*
 * Writes state machine messages, such as transition descriptions, to the Android debug log under
 * one fixed tag.
 */
package com.branorix.billing.statemachine;

import android.util.Log;

public class StateMachineLogger {
	
	private String mTag;
	
	public StateMachineLogger(String tag) {
		mTag = tag;
	}
	
	public void log(String message) {
		Log.d(mTag, message);
	}

}
