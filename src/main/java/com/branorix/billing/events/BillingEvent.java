/*
 * Integer ids 1 through 9 for the billing state machine's events; they are passed to Event
 * constructors and matched against Transition event ids.
 */
package com.branorix.billing.events;

public class BillingEvent {
	public static final int START_SETUP = 1;
	public static final int SETUP_SUCCESS = 2;
	public static final int SETUP_FAILURE = 3;
	public static final int QUERY_INVENTORY = 4;
	public static final int QUERY_INVENTORY_FINISHED = 5;
	public static final int PURSHASE = 6;
	public static final int PURCHASE_FINISHED = 7;
	public static final int CONSUME = 8;
	public static final int CONSUME_FINISHED = 9;
}
