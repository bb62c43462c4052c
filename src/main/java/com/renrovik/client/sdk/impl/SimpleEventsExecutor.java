/*
 * Passes events and messages straight to the callback on the calling thread, with no queue, so
 * shutdown has nothing to stop.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.EventExecutor;
import com.renrovik.client.sdk.EventsCallback;

import org.json.JSONObject;

public class SimpleEventsExecutor implements EventExecutor {
    @Override
    public void notifyCallbackEvent(EventsCallback callback, JSONObject event) {
        callback.onEvent(event);
    }

    @Override
    public void notifyCallbackMessage(EventsCallback callback, JSONObject msg) {
        callback.onMsg(msg);
    }

    @Override
    public void shutdown() {

    }
}
