/*
 * Builds one form field definition as a JSON object through chained setters that each return this,
 * and hands out copies of it through getFormDefn.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldImpl implements Field {
	
	private JSONObject data = new JSONObject();
	
	public FieldImpl(String type){
		this.data.put("type",type);
	}
	
	/**
	 * Keeps the given object itself, so the caller's later edits to it change this field.
	 */
	public FieldImpl(JSONObject json){
		this.data = json;
	}
	
	@Override
	public JSONObject getFormDefn() {
		// Reparsing the text gives a separate copy, so edits to the result don't reach the field.
		return new JSONObject(data.toString());
	}

	@Override
	public Field name(String name) {
		data.put("name", name);
		return this;
	}

	@Override
	public Field label(String label) {
		data.put("label",label);
		return this;
	}

	@Override
	public Field value(String value) {
		data.put("value",value);
		return this;
	}

	@Override
	public Field addRegexValidation(String regex, String emsg) {
		// The validator array is created on first use, and each call appends one {regx, emsg}
		// entry.
		if(!data.has("validator"))
			data.put("validator", new JSONArray());
		JSONObject validatorjson = new JSONObject();
		validatorjson.put("regx",regex);
		validatorjson.put("emsg",emsg);
		data.getJSONArray("validator").put(validatorjson);
		return this;
	}

	@Override
	public Field addOption(String value) {
		if(!data.has("options"))
			data.put("options", new JSONArray());
		JSONObject optionJSON = new JSONObject();
		optionJSON.put("val",value);
		data.getJSONArray("options").put(optionJSON);
		return this;
	}

	@Override
	public Field enableLastReplyUpdate() {
		// Replaces any earlier displayInfo on each call.
		JSONObject displayinfo = new JSONObject();
		displayinfo.put("showInLR", true);
		displayinfo.put("defLR", "Not Updated");
		data.put("displayInfo", displayinfo);
		return this;
	}

}
