/*
 * Named node of the state machine, holding an optional tag and a map from event type to its
 * outgoing Transition. onEnter and onExit are empty hooks for subclasses.
 */
package com.melvinia.onlineshield.statemachine;

import java.util.HashMap;
import java.util.Map;

public class State {
    protected String name = "";
    protected Object tag = null;
    protected Map<Integer, Transition> mTransitions = null;

    public State(final String name, final Object tag) {
        mTransitions = new HashMap<Integer, Transition>();
        this.name = name;
        this.tag = tag;
    }

    public State(final String name) {
        this(name, null);
    }

    /**
     * Marks this state as the transition's source; because the map is keyed by event type, a
     * second transition for the same event replaces the first.
     */
    public void addTransition(final Transition transition) {
        transition.setSourceState(this);
        final int event = transition.getTriggerEvent();
        mTransitions.put(event, transition);
    }

    /**
     * Returns null when no transition matches, which StateMachine treats as an ignored event.
     */
    public Transition getTransitionForEvent(final int eventType) {
        return mTransitions.get(eventType);
    }

    @Override
    public String toString() {
        return name;
    }

    public void onEnter(final Event event) {
    }

    public void onExit(final Event event) {
    }

    public String getName() {
        return name;
    }
}
