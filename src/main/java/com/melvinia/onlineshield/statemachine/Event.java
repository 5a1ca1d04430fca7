package com.melvinia.onlineshield.statemachine;

import android.os.Bundle;

/**
 * An event encapsulates an event type (alias {@link Integer}) and
 * data associated with that event in form of a {@link Bundle}.
 */
public class Event {
    /**
     * StateMachine uses -1 on start() and -2 on stop(), so event types posted by callers should
     * avoid both.
     */
    private int type = -1; //< type of event
    private Bundle satellite = null; //< data associated with event
    public Event(final int type, final Bundle satellite) {
        this.type = type;
        this.satellite = satellite;
    }

    public Event(final int type) {
        this(type, null);
    }

    public int getType() {
        return type;
    }

    public Bundle getSatellite() {
        return satellite;
    }
}
