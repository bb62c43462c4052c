/*
 * Wraps a chatlet message that arrives as a string. The text is kept unchanged for raw(), and a
 * parsed copy supplies the form id and "meta-info". Setters that would change content ignore their
 * arguments and return this, so raw() always returns the constructor's string. Replies, comments
 * and expiry replies are built from the form id, which setFormId may override.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Expirable;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class IncomingChatlet implements Chatlet, Expirable
{
	private JSONObject obj;
	/**
	 * Kept verbatim, and raw() returns it even when parsing failed.
	 */
	private String messageString;
	private String formid;
	private ArrayList<String> registerForReply = new ArrayList<String>();
	
	@Override
	public Chatlet alias(String alias) {
		registerForReply.add(alias);
		return this;
	}

	@Override
	public String[] getAlias() {
		return registerForReply.toArray(new String[0]);
	}
	
	public IncomingChatlet(String chatletMessageString)
	{
		try
		{
			messageString = chatletMessageString;
			// If the text is not a JSON object, the exception is swallowed. obj and formid stay
			// null, while messageString is still set.
			obj = new JSONObject(chatletMessageString);
			if (obj.has("formid"))
				formid = obj.getString("formid");
		}
		catch (Exception e) {}
	}
	
	public IncomingChatlet(String chatletMessageString, String[] aliases)
	{
		try
		{
			messageString = chatletMessageString;
			obj = new JSONObject(chatletMessageString);
			if (obj.has("formid"))
				formid = obj.getString("formid");
			
			// This is reached only after a successful parse, so a non-JSON message gets no aliases
			// even when some are passed. Null or empty arrays add nothing.
			if(aliases != null && aliases.length > 0)
			{
				for(String alias : aliases)
				{
					registerForReply.add(alias);
				}
			}
		}
		catch (Exception e) {}
	}

	@Override
	public Reply createReply() 
	{
		return new ReplyImpl(formid);
	}
	
	@Override
	public String raw()
	{
		return messageString;
	}
	
	@Override
	public void setFormId(String fid) {
		formid = fid;
	}

	@Override
	public String getFormId() {
		return formid;
	}

	@Override
	public Reply expireNow() {
		// Builds a reply to this message's form id that carries the field type=expiry. If no id
		// was found or set, the id passed is null.
		return createReply().addField("type", "expiry");
	}

	@Override
	public void setXSLTForChatlet(String xslt) {
		// Do Nothing
		
	}

	@Override
	public Comment createComment() {
		return new CommentImpl(this.formid);
	}

	@Override
	public void setMetaInfo(String metainfo) {
		// Do Nothing
		
	}

	@Override
	public String getMetaInfo() {
		// Null when the message has no "meta-info" key or is not JSON.
		return obj == null ? null : obj.optString("meta-info", null);
	}

	@Override
	public Chatlet setLocale(String locale) {
		return setLocale(locale, "dd MMM yyyy hh:mm a");
	}

	@Override
	public Chatlet setLocale(String datelocale, String dateformat) {
		// Ignores both arguments, because the received message is never edited.
		return this;
	}

	@Override
	public Chatlet setExpiry(long time) {
		return this;
	}

	@Override
	public Chatlet setDisplayName(String displayname) {
		return this;
	}

	@Override
	public Chatlet enableMultipleReplies() {
		return this;
	}	

	@Override
	public Chatlet disableMultipleReplies() {
		return this;
	}
}
