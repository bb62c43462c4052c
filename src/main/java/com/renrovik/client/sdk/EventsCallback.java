package com.renrovik.client.sdk;

import org.json.JSONObject;

/**
 * What the event stream reports: messages, membership events, the welcome and errors it recovers
 * from.
 */
public interface EventsCallback {
	public void onMsg(JSONObject msg);
	public void onEvent(JSONObject event);
	public void onWelcome();
	public void onRecoverableError(Exception e);
}
