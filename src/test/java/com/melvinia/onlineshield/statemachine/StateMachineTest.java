/*
 * Drives StateMachine with two logging states and one transition on event 4, checking which events
 * are refused and in what order the callbacks run.
 */
package com.melvinia.onlineshield.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Events without a transition from the current state are refused; a transition runs exit, action, enter. */
public class StateMachineTest {
	/**
	 * Every callback appends here, giving the order checked at the end.
	 */
	private final List<String> calls = new ArrayList<>();

	private State state(String name) {
		return new State(name) {
			@Override
			public void onEnter(Event e) {
				calls.add("enter " + name);
			}

			@Override
			public void onExit(Event e) {
				calls.add("exit " + name);
			}
		};
	}

	@Test
	public void refusedEvents() {
		State idle = state("idle"), preparing = state("preparing");
		idle.addTransition(new Transition(4, preparing) {
			@Override
			public void onTransition(Event e) {
				calls.add("prepare");
			}
		});
		StateMachine fsm = new StateMachine();
		fsm.addState(idle);
		fsm.addState(preparing);
		fsm.setInitialState(idle);
		// Posting before start throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> fsm.postEvent(4));

		fsm.start();
		fsm.postEvent(7);	// no transition from idle
		assertEquals("idle", fsm.getCurrentState());
		fsm.postEvent(4);
		fsm.postEvent(4);	// none from preparing
		assertEquals("preparing", fsm.getCurrentState());
		// start enters idle; event 7 and the second 4 add no entry, and the single transition logs
		// exit, action, enter.
		assertEquals(List.of("enter idle", "exit idle", "prepare", "enter preparing"), calls);
	}
}
