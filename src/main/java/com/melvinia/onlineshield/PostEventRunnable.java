/*
 * A Runnable that posts one fixed event id to the given state machine, so a post can be scheduled
 * or run on another thread.
 */
package com.melvinia.onlineshield;

import com.melvinia.onlineshield.statemachine.StateMachine;

public class PostEventRunnable implements Runnable {
	private StateMachine mFsm;
	private int mEvent;
	
	public PostEventRunnable(StateMachine fsm, int event) {
		mFsm = fsm;
		mEvent = event;
	}
	
	@Override
	public void run() {
		mFsm.postEvent(mEvent);
	}

}
