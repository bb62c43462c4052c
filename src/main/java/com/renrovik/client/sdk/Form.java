package com.renrovik.client.sdk;

import org.json.JSONObject;

/**
 * The fields of a reply screen, rendered as form, detail and reply JSON.
 */
public interface Form {
	public Form addField(Field f);
	public JSONObject getFormDefn();
	public JSONObject getDetailDefn();
	public JSONObject getRespDefn();
}
