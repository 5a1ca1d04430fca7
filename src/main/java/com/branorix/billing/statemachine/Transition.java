/*
 * Links an event id to a target state, with an optional guard that decides whether it fires.
 * State.addTransition fills in the source. StateMachine calls evaluateGuard, then onTransition,
 * then logs toString.
 */
package com.branorix.billing.statemachine;

public class Transition {

	// numeric id of the event this transition is triggered on
	private int mEvent;
	
	// target state of transition
	private State mTarget;
	
	// source state of transition
	private State mSource;
	
	private Guard mGuard;
	
	public Transition(int event, State target) {
		mEvent = event;
		mTarget = target;
		mSource = null;
		mGuard = null;
	}
	
	public void setTargetState(State target) {
		mTarget = target;
	}
	
	public State getTargetState() {
		return mTarget;
	}
	
	public void setSourceState(State source) {
		mSource = source;
	}
	
	public State getSourceState() {
		return mSource;
	}
	
	public void setGuard(Guard guard) {
		mGuard = guard;
	}
	
	public Guard getGuard() {
		return mGuard;
	}

	/**
	 * Changing the id after State.addTransition does not rekey the source state's map, so the
	 * transition stays under the old id.
	 */
	public void setEvent(int event) {
		mEvent = event;
	}

	public int getEvent() {
		return mEvent;
	}
	
	public boolean evaluateGuard(Event event) {
		boolean eval = true;
		// With no guard the transition always fires; otherwise the guard's answer for the posted
		// event decides.
		if (mGuard != null) {
			eval = mGuard.evaluate(event);
		}
		return eval;
	}
	
	public String toString() {
		String source = "null";
		String dest = "null";
		
		if (mSource != null) {
			source = mSource.toString();
		}
		
		if (mTarget != null) {
			dest = mTarget.toString();
		}

		// A missing state prints as "null"; for example, event 6 from Idle to Buying gives "On 6:
		// Idle -> Buying".
		return String.format("On %d: %s -> %s", mEvent, source, dest);
	}
	
	/**
	 * An empty hook that runs between the source's onExit and the target's onEntry; subclasses
	 * override it for transition actions.
	 */
	public void onTransition(Event event) {
		
	};

}
