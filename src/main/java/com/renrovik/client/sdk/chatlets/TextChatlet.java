/*
 * Wraps a fixed text string as a message, and raw returns that text as given, with no JSON around
 * it. Form id, locale, expiry, display name, XSLT and meta info are ignored. The reply and comment
 * factories, getFormId and getMetaInfo return null, and only aliases are recorded.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;

import java.util.ArrayList;

public class TextChatlet implements Chatlet {
	
	private String msg;

	@Override
	public void setFormId(String formid) {		
	}

	@Override
	public Reply createReply() {
		return null;
	}

	@Override
	public String getFormId() {
		return null;
	}

	@Override
	public Chatlet alias(String k) {
		registerForReply.add(k);
		return this;
	}
	
	@Override
	public String[] getAlias(){
		return registerForReply.toArray(new String[0]);
	}
	
	/**
	 * Filled by alias and copied into a new array by getAlias.
	 */
	private ArrayList<String> registerForReply = new ArrayList<>();
	
	public TextChatlet(String msg) {
		this.msg = msg;
	}
	
	@Override
	public void setXSLTForChatlet(String xslt) {
		
	}
	
	public Comment createComment() {
		return null;
	}

	@Override
	public void setMetaInfo(String metaInfo) {
		
	}

	@Override
	public String getMetaInfo() {
		return null;
	}

	@Override
	public String raw() {
		// Returns the constructor's string unchanged, including null if null was passed.
		return msg;
	}

	@Override
	public Chatlet setLocale(String locale) {
		return setLocale(locale, "dd MMM yyyy hh:mm a");
	}

	@Override
	public Chatlet setLocale(String locale, String dateFormat) {
		return this;
	}
	
	@Override
	public Chatlet setExpiry(long absoluteTime) {
		return this;
	}

	@Override
	public Chatlet setDisplayName(String name) {
		return this;
	}
	
	public Chatlet enableMultipleReplies() {
		//Not supported
		return this;

	};
	
	public Chatlet disableMultipleReplies() {
		//Not supported
		return this;

	};

}
