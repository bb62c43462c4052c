/*
 * Receives parsed stream JSON; EventStreamConnector forwards its onMsg and onEvent here unchanged.
 */
package com.renrovik.client.sdk.events;

import org.json.JSONObject;

public interface DataCallback {
	
	public void onMsg(JSONObject jsonObject);
	
	public void onEvent(JSONObject jsonObject);


}
