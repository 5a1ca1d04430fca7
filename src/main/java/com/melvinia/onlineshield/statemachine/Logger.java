package com.melvinia.onlineshield.statemachine;

import android.util.Log;

/**
 * A state machine logger that is notified when
 * state transitions occur or events are ignored.
 */
public class Logger {
    private String mTag;

    public Logger(final String tag) {
        mTag = tag;
    }

    /**
     * Called before the states change and before any hooks run, so the log shows transitions that
     * may then fail.
     */
    public void onTransition(final Event event, final State source, final State target) {
        Log.d(mTag, String.format("Transition: event %d, %s -> %s", event.getType(), source.name, target.name));
    }

    public void onIgnoredEvent(final Event event, final State state) {
        Log.d(mTag, String.format("Ignored: event %d, state %s", event.getType(), state.name));
    }
}
