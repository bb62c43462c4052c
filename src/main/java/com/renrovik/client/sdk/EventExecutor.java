package com.renrovik.client.sdk;

import org.json.JSONObject;

/**
 * Decides on which thread each message and event from the stream reaches the callback.
 */
public interface EventExecutor {
	public void notifyCallbackEvent(EventsCallback callback, JSONObject event);
	public void notifyCallbackMessage(EventsCallback callback, JSONObject msg);
	public void shutdown();
}
