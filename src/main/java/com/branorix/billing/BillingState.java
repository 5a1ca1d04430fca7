/*
 * Billing states, one per state-machine State, read back through getState.
 */
package com.branorix.billing;

public enum BillingState {
	UNINITIALIZED,
	SETUP,
	READY,
	QUERY,
	PURCHASE,
	CONSUME
}
