package com.melvinia.onlineshield.statemachine;

/**
 * A transition to a target state, triggered by an event type.
 * Override {@link #onTransition(Event)} to act when it is taken.
 */
public class Transition {
    private State targetState;
    private int triggerEvent;
    private State sourceState;

    /**
     * The source stays null until State.addTransition() sets it.
     */
    public Transition(final int event, final State target) {
        this.targetState = target;
        this.triggerEvent = event;
        sourceState = null;
    }

    public State getTargetState() {
        return targetState;
    }

    public void setTargetState(final State targetState) {
        this.targetState = targetState;
    }

    public int getTriggerEvent() {
        return triggerEvent;
    }

    /**
     * Changing the trigger after the transition was added does not move it in the state's map; it
     * still fires on the old event.
     */
    public void setTriggerEvent(final int triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public State getSourceState() {
        return sourceState;
    }

    public void setSourceState(final State sourceState) {
        this.sourceState = sourceState;
    }

    public void onTransition(final Event event) {
    }
}
