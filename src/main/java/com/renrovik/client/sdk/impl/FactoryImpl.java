/*
 * Creates form fields as FieldImpl objects, either from a bare type name or from a JSON definition
 * assembled here, and creates empty forms. Attachment fields share the type "attach" and differ
 * only in the xtras object, whose mtype names the kind of attachment.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Factory;
import com.renrovik.client.sdk.Field;
import com.renrovik.client.sdk.Form;

import org.json.JSONObject;

public class FactoryImpl implements Factory{
	
	@Override
	public Field label() {
		return new FieldImpl("label");
	}

	@Override
	public Field input() {
		return new FieldImpl("input");
	}

	@Override
	public Field select() {
		return new FieldImpl("select");
	}
	
	/**
	 * A non-null value becomes both the group's value and its first option. Null gives an empty
	 * value and no options, as radio() does.
	 */
	@Override
	public Field radio(String value) {
		JSONObject json = new JSONObject();
		json.put("type", "radioGroup");
		if(value!=null)
			json.put("value", value);
		else
			json.put("value", "");
		Field field = new FieldImpl(json);
		if(value!=null)
			field.addOption(value);
		return field;
	}

	@Override
	public Field radio(){
		return radio(null);
	}

	/**
	 * Unlike radio, a null value leaves the value key out entirely rather than setting it empty.
	 */
	@Override
	public Field checkbox(String value) {
		JSONObject json = new JSONObject();
		json.put("type","checkbox");
		if(value!=null)
			json.put("value", value);
		Field field = new FieldImpl(json);
		if(value!=null)
			field.addOption(value);
		return field;
	}

	@Override
	public Field checkbox() {
		return checkbox(null);
	}

	@Override
	public Field hidden() {
		return new FieldImpl("hidden");
	}
	
	@Override
	public Field attachFile(String maxSize, String type){
		JSONObject attachJson = new JSONObject();
		attachJson.put("type", "attach");
		// xtra is attached before it is filled; the later puts still appear in the field because
		// put stores the object itself.
		JSONObject xtra = new JSONObject();
		attachJson.put("xtras", xtra);
		xtra.put("mtype", "file");
		xtra.put("filter", type);
		xtra.put("mxSize",maxSize);
		return new FieldImpl(attachJson);
	}
	
	@Override
	public Field attachImage(String maxSize){
		// No filter key is set here, unlike attachFile.
		JSONObject attachJson = new JSONObject();
		attachJson.put("type", "attach");
		JSONObject xtra = new JSONObject();
		attachJson.put("xtras", xtra);
		xtra.put("mtype", "image/jpeg");
		xtra.put("mxSize",maxSize);
		return new FieldImpl(attachJson);
	}
	
	@Override
	public Field attachLocation(){
		JSONObject attachJson = new JSONObject();
		attachJson.put("type", "attach");
		JSONObject xtra = new JSONObject();
		attachJson.put("xtras", xtra);
		xtra.put("mtype", "location");
		return new FieldImpl(attachJson);
	}
	
	@Override
	public Field attachContacts(boolean multi){
		JSONObject attachJson = new JSONObject();
		attachJson.put("type", "attach");
		JSONObject xtra = new JSONObject();
		attachJson.put("xtras", xtra);
		xtra.put("mtype", "contact");
		xtra.put("attachMulti",multi);
		return new FieldImpl(attachJson);
	}

	@Override
	public Form formFromTemplate(String templateName) {
		return null;
	}

	@Override
	public Form form() {
		return new FormImpl();
	}
	
}
