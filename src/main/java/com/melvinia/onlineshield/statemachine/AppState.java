/*
 * State subclass that adds no behaviour, only forwarding the name and tag.
 */
package com.melvinia.onlineshield.statemachine;

public class AppState extends State {
    public AppState(final String name) {
        super(name);
    }

    public AppState(final String name, final Object tag) {
        super(name, tag);
    }
}
