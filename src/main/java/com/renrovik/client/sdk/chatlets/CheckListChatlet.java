/*
 * Builds a checklist chatlet as JSON from a fixed template whose "actions.actitem" array starts
 * empty. Each addOption call appends one reply button to that array. setQuestion writes into the
 * nested "content" object, and the other setters add or replace top-level keys. raw() serialises
 * the current state. The form id is kept only in a field, not in the JSON, and is passed to each
 * Reply or Comment created.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class CheckListChatlet implements Chatlet
{
	private String formid;
	private JSONObject chatlet;
	/**
	 * Aliases are kept in the order they were added, and duplicates are kept.
	 */
	private ArrayList<String> registerForReply = new ArrayList<>();

	public CheckListChatlet()
	{
		chatlet = new JSONObject(getBasicTemplate());
	}

	private String getBasicTemplate()
	{
		// The defaults are type "primary", empty question text, an empty "actionreplace", comments
		// set to the string "false" and display name "Servicing Checklist". The setters below
		// overwrite these keys in place.
		return "{" + "\"content\":{\"text\":\"\"}," + "\"xslt\":\"survey-2.7.2\"," + "\"summdesc\":" + "{"
				+ "\"fields\":[]" + "}," + "\"detailsLinkVisibility\":\"all\"," + "\"detdesc\":{"
				+ "\"label\":\"Replies\"," + "\"showcount\":\"true\"," + "\"fields\":["
				+ "{\"display\":\"Response\"," + "\"key\":\"resp\"}" + "]" + "}," + "\"type\":\"primary\","
				+ "\"actionreplace\":\"\"," + "\"actions\":{" + "\"showCounts\":\"false\"," + "\"actitem\":["
				+ "]" + "}," + "\"comments\":{" + "\"addcomment\":\"false\"" + "}," + "\"minCrv\":\"3\","
				+ "\"displayname\":\"Servicing Checklist\"" + "}";
	}

	@Override
	public void setFormId(String formid)
	{
		this.formid = formid;
	}

	@Override
	public String getFormId()
	{
		return formid;
	}

	@Override
	public Reply createReply()
	{
		return new ReplyImpl(formid);
	}

	@Override
	public Chatlet alias(String alias)
	{
		registerForReply.add(alias);
		return this;
	}

	@Override
	public String[] getAlias()
	{
		return registerForReply.toArray(new String[0]);
	}

	@Override
	public String raw()
	{
		return chatlet.toString();
	}

	public CheckListChatlet setQuestion(String question)
	{
		chatlet.getJSONObject("content").put("text", question);
		return this;
	}

	public CheckListChatlet addOption(String item)
	{
		// item is quoted as a JSON string for "resp", so plain text such as Oil changed, quotes
		// and braces included, stays the option's text.
		String template = "{" + "\"button\":{" + "\"deffields\":{" + "\"resp\":" + JSONObject.quote(item) + "}," + "\"resptype\":"
				+ "\"sendmsg\"," + "\"label\":\"Reply\"" + "}" + "}";
		JSONObject button = new JSONObject(template);
		// Options are appended, so they appear in call order. Adding the same text twice gives two
		// buttons.
		chatlet.getJSONObject("actions").getJSONArray("actitem").put(button);
		return this;
	}

	@Override
	public void setXSLTForChatlet(String xslt)
	{
		chatlet.put("xslt", xslt);
	}

	public void enableComments(boolean addcomment)
	{
		// Stores a JSON boolean in place of the template's string "false", so raw() then shows
		// true or false without quotes.
		chatlet.getJSONObject("comments").put("addcomment", addcomment);
	}

	@Override
	public Comment createComment()
	{
		return new CommentImpl(formid);
	}

	@Override
	public void setMetaInfo(String metainfo)
	{
		chatlet.put("meta-info", metainfo);
	}

	@Override
	public String getMetaInfo()
	{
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
	public Chatlet setExpiry(long time)
	{
		// Stored as a JSON number under "futureExpiry", replacing any earlier value.
		chatlet.put("futureExpiry", time);
		return this;
	}

	@Override
	public Chatlet setDisplayName(String displayname)
	{
		chatlet.put("displayname", displayname);
		return this;
	}

	@Override
	public Chatlet enableMultipleReplies()
	{
		// Stores an empty "actionreplace", matching the template, while disableMultipleReplies
		// stores "replace". Whichever runs last is what raw() shows.
		chatlet.put("actionreplace", "");
		return this;
	}

	@Override
	public Chatlet disableMultipleReplies()
	{
		chatlet.put("actionreplace", "replace");
		return this;
	}
}
