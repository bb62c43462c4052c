/*
 * Builds an editable chatlet from another chatlet by parsing base.raw() into a new JSONObject,
 * then removes its top-level "type" key. The constructor caches the nested "content" object once.
 * setQuestion and setQuestionHtml write through that cached object, so their edits appear in
 * raw(). The other setters put top-level keys on the same JSON. Replies and comments are created
 * from the form id held in the field.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Copy of an existing chatlet with its type removed
 */
public class BypassChatletCopy  implements Chatlet
{
	private String formid;
	private JSONObject chatlet;
	private JSONObject content;
	/**
	 * Aliases are kept in the order they were added, and duplicates are kept.
	 */
	private ArrayList<String> registerForReply = new ArrayList<String>();

	public BypassChatletCopy(Chatlet base)
	{		
		// Parsing the string gives a separate tree, so later edits here never change base. A raw()
		// string that is not a JSON object makes the constructor throw.
		chatlet = new JSONObject(base.raw());
		
		// This must run after the parse. getJSONObject throws if the source has no "content"
		// object, so a base without one cannot be copied.
		loadSections();
		
		// Remove the chatlet type data
		chatlet.remove("type");
	}

	@Override
	public Chatlet alias(String alias) {
		registerForReply.add(alias);
		return this;
	}

	@Override
	public String[] getAlias() {
		return registerForReply.toArray(new String[0]);
	}

	/**
	 * Set the text associated with the question
	 * @param text the string
	 * @return self reference
	 */
	public BypassChatletCopy setQuestion(String text)
	{
		content.put("text", text);
		
		return this;
	}
	
	/**
	 * Set the HTML associated with the question
	 * @param html the HTML string
	 * @return self reference
	 */
	public BypassChatletCopy setQuestionHtml(String html)
	{
		content.put("html", html);
		
		return this;
	}

	@Override
	public Reply createReply() {
		return new ReplyImpl(formid);
	}
	
	@Override
	public String raw()
	{
		return chatlet.toString();
	}
	
	@Override
	public void setFormId(String formid) 
	{
		// The id is written into the JSON as "formid", so raw() carries it. It is also kept in the
		// field that createReply and createComment use.
		chatlet.put("formid", formid);
		this.formid = formid;
	}

	@Override
	public String getFormId() 
	{
		return formid;
	}

	private void loadSections()
	{
		this.content = chatlet.getJSONObject("content");
	}

	@Override
	public void setXSLTForChatlet(String xslturl) 
	{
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
		// Stores an empty "actionreplace", while disableMultipleReplies stores "replace".
		// Whichever call runs last is what raw() shows.
		chatlet.put("actionreplace", "");
		return this;
	}

	@Override
	public Chatlet disableMultipleReplies() {
		chatlet.put("actionreplace", "replace");
		return this;
	}
}
