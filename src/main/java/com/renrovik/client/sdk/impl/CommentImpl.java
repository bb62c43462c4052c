/*
 * Holds a comment as a JSON object, which is either a new meta comment for a form or a copy of a
 * received one, and reads or edits its fields by key.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Comment;

import org.json.JSONObject;

public class CommentImpl implements Comment {

	private JSONObject obj = new JSONObject();

	public CommentImpl(String formid) {
		obj.put("formid", formid);
		obj.put("type", "meta");
		obj.put("action", "comment");
		obj.put("maction", "");
		obj.put("imgUrl", "");
		obj.put("text", "");
	}

	/**
	 * Copies the given JSON by reparsing its text, so later edits here leave the caller's object
	 * unchanged.
	 */
	public CommentImpl(JSONObject json) {
		this.obj = new JSONObject(json.toString());
	}

	@Override
	public Comment addComment(String txt) {
		obj.put("text", txt);
		return this;
	}

	@Override
	public String getComment() {
		return obj.getString("text");
	}

	@Override
	public String raw() {
		return obj.toString(0);
	}

	@Override
	public void setFormId(String formid) {
		obj.put("formid", formid);
	}

	@Override
	public String getFormId() {
		return obj.getString("formid");
	}

	/**
	 * Set only when built from received JSON; a comment made from a form id has no sender key, and
	 * getString then throws.
	 */
	@Override
	public String sender() {
		return obj.getString("sender");
	}

	@Override
	public String senderEmail() {
		return obj.getString("senderEmail");
	}

	@Override
	public String senderName() {
		return obj.getString("senderName");
	}

}
