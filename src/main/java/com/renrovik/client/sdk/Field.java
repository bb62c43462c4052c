package com.renrovik.client.sdk;

import org.json.JSONObject;

/**
 * One field of a form; the setters return the field for chaining.
 */
public interface Field {
	public JSONObject getFormDefn();
	public Field name(String name);
	public Field label(String label);
	public Field value(String value);
	public Field addRegexValidation(String regex, String emsg);
	public Field addOption(String value);
	public Field enableLastReplyUpdate();
}
