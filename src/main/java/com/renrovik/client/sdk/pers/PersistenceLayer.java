/*
 * Reads and replaces a stored config JSON object and data JSON object.
 */
package com.renrovik.client.sdk.pers;

import org.json.JSONObject;

public interface PersistenceLayer { 
	JSONObject config();
	JSONObject data();
	void updateConfig(JSONObject config);
	void updateData(JSONObject data);
	void shutdownPersistence();
}
