package com.tortetor.jcnlib;

/**
 * Listener for state changes of a connection.
 *
 */
public interface StateListener {

    /**
     * Occurs on the transition of state of a connection.
     *
     * @param conn connection.
     * @param state the state it is transitioning into.
     */
    void handleStateChange(CNConnection conn, CNConnection.State state);
}
