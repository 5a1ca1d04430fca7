/*
 * Abstract base that groups connection states under State; its constructor only forwards the state
 * name.
 */
package com.melvinia.onlineshield.statemachine.connection;

import com.melvinia.onlineshield.statemachine.State;

public abstract class ConnectionState extends State {

    public ConnectionState(String stateName) {
        super(stateName);
    }
}
