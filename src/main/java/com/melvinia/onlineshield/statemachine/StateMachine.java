package com.melvinia.onlineshield.statemachine;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * A state machine that manages an arbitrary number of states and advances from one state to another
 * depending on events that are posted to it. There is exactly one initial state.
 * <p>
 * A state is advanced by posting an event to the state machine using {@link #postEvent(Event)}. For
 * convenience, overloads of this method are offered that build the {@link Event} from its arguments.
 * <p>
 * To react on state transitions, override the empty template methods in this class.
 *
 * @see Event
 * @see State
 * @see Transition
 */
public class StateMachine {
    /**
     * Must be set before start(), which dereferences it.
     */
    private State mInitialState;
    private State mCurrentState = null;
    private ArrayList<State> mStates = new ArrayList<State>();
    private boolean mStarted;
    private Logger mLogger = null;

    public StateMachine() {
    }

    public StateMachine(final Logger logger) {
        this();

        mLogger = logger;
    }

    public void setInitialState(final State state) {
        mInitialState = state;
    }

    public void addState(final State state) {
        mStates.add(state);
    }

    public void postEvent(final int event) {
        postEvent(new Event(event));
    }

    public void postEvent(final int event, final Bundle data) {
        postEvent(new Event(event, data));
    }

    /**
     * Post event to the state machine and execute a transition.
     *
     * @param event The event that should be posted.
     */
    public void postEvent(final Event event) {
        // Events posted before start() or after stop() throw instead of being dropped.
        if (!mStarted) {
            throw new IllegalStateException("State machine is stopped. You forgot to run start()?");
        }

        final Transition t = mCurrentState.getTransitionForEvent(event.getType());
        if (t != null) {
            if (mLogger != null) {
                mLogger.onTransition(event, mCurrentState, t.getTargetState());
            }
            final State previousState = mCurrentState;
            // The current state is switched before onExit runs, so hooks see the target through
            // getCurrentState(). Order is exit, transition action, enter, then the subclass hook.
            mCurrentState = t.getTargetState();
            previousState.onExit(event);
            t.onTransition(event);
            mCurrentState.onEnter(event);
            onTransition(previousState, mCurrentState);
        } else if (mLogger != null) {
            mLogger.onIgnoredEvent(event, mCurrentState);
        }
    }

    public void start() {
        mCurrentState = mInitialState;
        mStarted = true;
        // Start enters the initial state with event -1 and reports a transition from that state to
        // itself.
        mCurrentState.onEnter(new Event(-1));
        onTransition(mCurrentState, mCurrentState);
    }

    public void stop() {
        mStarted = false;
        // The current state is kept, so getCurrentState() still works after stop(); start() begins
        // again at the initial state.
        mCurrentState.onExit(new Event(-2));
    }

    public String getCurrentState() {
        return mCurrentState.toString();
    }

    /**
     * Implement this method in your subclass to listen for state transitions.
     *
     * @param source the state that was left
     * @param target the state that was entered
     */
    public void onTransition(final State source, final State target) {
    }
}
