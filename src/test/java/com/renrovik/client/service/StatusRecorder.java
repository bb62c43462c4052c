/*
 * Turns the connection callbacks of an event stream into text lines in the inherited recorder, for
 * tests to wait on. The starting callback records nothing but keeps the connector. Terminal errors
 * record the exception together with its class name, while recoverable ones record only its
 * message.
 */
package com.renrovik.client.service;

import com.renrovik.client.sdk.events.APIConnector;
import com.renrovik.client.sdk.events.ConnectionStatusCallback;

/** Records each connection state of an event stream. */
public class StatusRecorder extends Recorder implements ConnectionStatusCallback {
    /**
     * Set in a callback and read by the test thread; volatile makes the write visible there.
     */
    volatile APIConnector connector;

    public void start() {
    }

    public void notifyBeginStarting(APIConnector c) {
        connector = c;
    }

    public void notifyBeginStopping(APIConnector c) {
        add("stopping");
    }

    public void notifySuccessfulConnection(APIConnector c) {
        add("welcome");
    }

    public void notifyCleanShutdown(APIConnector c) {
        add("stopped");
    }

    public void notifyErrorTerminate(APIConnector c, Exception e) {
        add("terminated " + e);
    }

    public void notifyRecoverableError(APIConnector c, Exception e) {
        add("recoverable " + e.getMessage());
    }
}
