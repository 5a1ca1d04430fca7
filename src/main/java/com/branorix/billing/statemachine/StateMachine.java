/*
 * Runs a table-driven state machine. States hold transitions keyed by event id, start enters the
 * initial state, and postEvent follows a matching transition whose guard allows it, running exit,
 * transition and entry callbacks. setInitialState must come before start, and events posted before
 * start or after stop are ignored.
 */
package com.branorix.billing.statemachine;

import java.util.ArrayList;

public class StateMachine {

	private State mInitialState = null;
	private State mCurrentState = null;
	private ArrayList<State> mStates = new ArrayList<State>();
	private StateMachineLogger mLogger = null;
	private boolean mStarted = false;
	
	public StateMachine() {
		
	}
	
	public void addLogger(StateMachineLogger logger) {
		mLogger = logger;
	}
	
	public void setInitialState(State state){
		mInitialState = state;
	}
	
	public void addState(State state){
		mStates.add(state);
	}
	
	public void postEvent(int event) {
		postEvent(new Event(event));
	}
	public void postEvent(Event event) {
		if (mStarted) {
			Transition t = mCurrentState.getTransitionOnEvent(event.getEventId());
			if (t != null && t.evaluateGuard(event)) {
				State	previousState = mCurrentState;
				// The current state changes before any callback runs, so onExit, onTransition and
				// onEntry all see the target from getCurrentState. An event with no transition, or
				// with a rejecting guard, leaves the state unchanged.
				mCurrentState = t.getTargetState();
				previousState.onExit(event);
				t.onTransition(event);
				mCurrentState.onEntry(event);
				if (mLogger != null) {
					mLogger.log(t.toString());
				}
			}
		}
	}
	
	public State getCurrentState() {
		return mCurrentState;
	}
	
	public void start() {
		mCurrentState = mInitialState;
		mStarted = true;
		// entry action for initial state
		mCurrentState.onEntry(new Event(0));
	}
	
	public void stop() {
		mStarted = false;
		// exit action for current state		
		mCurrentState.onExit(new Event(0));
	}
}
