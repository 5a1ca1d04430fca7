/*
 * A named state that holds at most one transition per event id, plus an optional tag. StateMachine
 * calls onEntry and onExit when entering or leaving the state, and subclasses override them.
 */
package com.branorix.billing.statemachine;

import java.util.HashMap;

public class State {
	
	protected String mName = "";
	
	protected int mId = -1;
	
	protected HashMap<Integer, Transition> mTransitions = 
		new HashMap<Integer, Transition>();
	
	protected Object mTag;
	
	public State(String name) {
		mName = name;
		mTag = null;
	}
	
	public State(String name, Object tag) {
		mName = name;
		mTag = tag;
	}
	
	public void addTransition(Transition transition) {
		transition.setSourceState(this);
		int event = transition.getEvent();
		// A second transition for the same event id replaces the first, and getTransitionOnEvent
		// returns null for ids with no entry.
		mTransitions.put(event, transition);
	}
	
	public Transition getTransitionOnEvent(int event) {
		return mTransitions.get(event);
	}
	
	public String toString() {
		return mName;
	}
	
	public Object getTag() {
		return mTag;
	}

	public void onEntry(Event event) {};
	public void onExit(Event event) {};

}
