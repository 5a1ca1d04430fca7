/*
 * Concrete connection state; it only passes its name to the parent.
 */
package com.melvinia.onlineshield.statemachine.connection;

public class ConnectedState extends ConnectionState {

    public ConnectedState(String stateName) {
        super(stateName);
    }
}
