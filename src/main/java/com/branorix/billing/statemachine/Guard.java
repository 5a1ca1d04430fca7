package com.branorix.billing.statemachine;

/**
 * Guards are used in Transition instances to determine if
 * a state machine can move to a different State when an 
 * Event is posted to it.
 */
public abstract class Guard {
	/**
	 * Returning false blocks the transition, and the machine stays in its current state.
	 */
	public abstract boolean evaluate(Event event);
}
