/*
 * Builds a location check-in chatlet from a flat JSON template with type "locform" and no nested
 * sections. The question text goes into the top-level "queslabel" key. The other setters add or
 * replace top-level keys, and raw() serialises the object. The form id stays in a field and is
 * handed to replies and comments.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class LocationChatlet implements Chatlet
{
	private JSONObject chatlet = null;
	private ArrayList<String> registerForReply = new ArrayList<String>();
	private String formid;

	@Override
	public Chatlet alias(String alias) {
		registerForReply.add(alias);		
		return this;
	}	

	@Override
	public String[] getAlias() {
		return registerForReply.toArray(new String[0]);
	}
	
	public LocationChatlet() 
	{
		// The defaults are the question label "Please Check-in " (with a trailing space),
		// "numresp" "0", "minCrv" "2" and display name "Location".
		String base = "{" +
							"\"imgUrl\":\"location.png\"," + 					"\"type\":\"locform\"," +
							"\"displayname\":\"Location\"," +					"\"xslt\":\"locform-2.7.2\"," +
							"\"queslabel\":\"Please Check-in \"," + 			"\"minCrv\":\"2\"," +
							"\"numresp\":\"0\"" + 							
						"}";

		chatlet = new JSONObject(base);
	}
	
	/**
	 * Set the text associated with the question
	 * @param text the string
	 * @return self reference
	 */
	public LocationChatlet setQuestion(String text)
	{
		// Overwrites the template's default label rather than adding a "content" section.
		chatlet.put("queslabel", text);
		return this;
	}

	@Override
	public Reply createReply() {
		return new ReplyImpl(this.formid);
	}

	@Override
	public String raw() {
		return chatlet.toString(0);
	}

	@Override
	public void setFormId(String formid) {
		this.formid = formid;		
	}

	@Override
	public String getFormId() {		
		return this.formid;
	}

	@Override
	public void setXSLTForChatlet(String xslturl) {
		chatlet.put("xslt", xslturl);		
	}

	@Override
	public Comment createComment() {
		return new CommentImpl(this.formid);
	}

	@Override
	public void setMetaInfo(String metainfo) {
		chatlet.put("meta-info", metainfo);
	}

	@Override
	public String getMetaInfo() {
		return null;
	}

	@Override
	public Chatlet setLocale(String datelocale)
	{
		// The one-argument form delegates with the fixed pattern dd MMM yyyy hh:mm a.
		return setLocale(datelocale, "dd MMM yyyy hh:mm a");
	}
	
	@Override
	public Chatlet setLocale(String datelocale, String dateformat)
	{
		chatlet.put("datelocale", datelocale);
		chatlet.put("dateformat", dateformat);
	
		return this;
	}

	@Override
	public Chatlet setExpiry(long time) {
		// Stored as a JSON number under "futureExpiry".
		chatlet.put("futureExpiry", time);
		return this;
	}

	@Override
	public Chatlet setDisplayName(String displayname) {
		chatlet.put("displayname", displayname);
		return this;
	}

	@Override
	public Chatlet enableMultipleReplies() {
		// Returns this unchanged. No "actionreplace" key is ever written for this chatlet.
		return this;
	}

	@Override
	public Chatlet disableMultipleReplies() {
		return this;
	}
}
