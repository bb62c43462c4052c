/*
 * Builds an HTML-content chatlet from a fixed JSON template that starts with an empty
 * "content.html", comments set to "true" and no action items. setQuestionHtml fills the nested
 * HTML, and the other setters replace top-level keys. raw() serialises the result. The form id is
 * kept only in a field and handed to created replies and comments.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class HTML5Chatlet implements Chatlet
{
	private String formid;
	private JSONObject chatlet;
	private ArrayList<String> registerForReply = new ArrayList<>();

	public HTML5Chatlet()
	{
		chatlet = new JSONObject(getBasicTemplate());
	}

	private String getBasicTemplate()
	{
		// The template has no "actionreplace" key, and the multiple-reply methods below never add
		// one.
		return "{" + "\"imgUrl\": \"\"," + "\"type\": \"primary\"," + "\"content\": " + "{" + "\"html\": \"\""
				+ "}," + "\"xslt\": \"primary-2.7.3\"," + "\"summdesc\": " + "{" + "\"fields\": []" + "},"
				+ "\"detailsLinkVisibility\": \"none\"," + "\"detdesc\": " + "{" + "\"showcount\": \"false\","
				+ "\"fields\": []" + "}," + "\"actions\": " + "{" + "\"actitem\": []" + "},"
				+ "\"comments\": {" + "\"addcomment\": \"true\"" + "}," + "\"minCrv\": \"3\","
				+ "\"displayname\": \"HTML5\"," + "\"quesl\": \"Question\"" + "}";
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

	@Override
	public Comment createComment()
	{
		return new CommentImpl(this.formid);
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
	public void setXSLTForChatlet(String xslt)
	{
		chatlet.put("xslt", xslt);
	}

	public HTML5Chatlet setQuestionHtml(String html)
	{
		// Writes into the template's "content" object, replacing the previous HTML. This class has
		// no plain-text question setter.
		chatlet.getJSONObject("content").put("html", html);
		return this;
	}

	@Override
	public Chatlet setExpiry(long time)
	{
		// Stored as a JSON number under "futureExpiry".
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
		// Returns this without touching the JSON, so raw() is unaffected. disableMultipleReplies
		// behaves the same way.
		return this;
	}

	@Override
	public Chatlet disableMultipleReplies()
	{
		return this;
	}
}
