package com.renrovik.client.sdk;

import java.util.List;

import org.json.JSONObject;

/**
 * The bot's own store: fields of key-value pairs, tables of rows and counters.
 */
public interface BotData {
	public JSONObject data();
	public void addField(String fieldName, String key, String value);
	public String getField(String fieldName, String key);
	public void removeField(String fieldName, String key);
	public void remove(String fieldName);
	public void addRow(String fieldName, String[] fields);
	public List<String[]> getRows(String fieldName);
	public void addToField(String fieldName, String key, int addValue);
}
