/*
 * Builds a yes/no poll chatlet from a fixed JSON template. The template holds one "yesno" action
 * item and a hidden count summary over the "resp" field. The constructor parses the template and
 * then caches its "content" and "detdesc" objects. The question, HTML and details-label setters
 * edit those nested objects in place, so raw() shows the changes. The other setters replace
 * top-level keys, and the form id stays in a field that goes to every Reply or Comment created.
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
 * Yes/no poll chatlet
 */
public class PollChatlet  implements Chatlet
{
	private String formid;
	private JSONObject chatlet;
	/**
	 * This is the same object as chatlet's "content", not a copy. It is set only by loadSections.
	 */
	private JSONObject content;
	/**
	 * This is the same object as chatlet's "detdesc", so label edits go straight into raw().
	 */
	private JSONObject details;
	private ArrayList<String> registerForReply = new ArrayList<String>();

	public PollChatlet()
	{
		chatlet = new JSONObject(getBasicTemplate());
		// Must follow the parse, because the cached section fields are null until this runs.
		// setQuestion or setDetailsLabel would throw before it.
		loadSections();
	}
	
	private String getBasicTemplate()
	{
		// The defaults are "actionreplace" set to "replace", details link "all", comments "true"
		// and display name "Poll". The text and HTML both start empty.
		String base = "{"+
		    "\"content\": {"+
		        "\"text\": \"\","+
		        "\"html\": \"\""+
		    "},"+
		    "\"xslt\": \"primary-2.7.3\","+
		    "\"summdesc\": {"+
		        "\"fields\": ["+
		            "{"+
		                "\"operation\": \"Count\","+
		                "\"drilldown\": \"resp\","+
		                "\"hidden\": \"true\","+
		                "\"name\": \"yesno\","+
		                "\"display\": \"Count\","+
		                "\"fieldname\": \"resp\""+
		            "}"+
		        "]"+
		    "},"+
		    "\"detailsLinkVisibility\": \"all\","+ 
		    "\"detdesc\": {"+
		        "\"label\": \"Replies\","+ 
		        "\"showcount\": \"true\","+ 
		        "\"fields\": ["+ 
		            "{"+ 
		                "\"display\": \"Response\","+ 
		                "\"key\": \"resp\""+ 
		            "}"+ 
		        "]"+ 
		    "},"+ 
		    "\"type\": \"primary\","+
		    "\"actionreplace\": \"replace\","+
		    "\"actions\": {"+
		        "\"actitem\": ["+
		            "{"+
		                "\"yesno\": {}"+
		            "}"+
		        "]"+
		    "},"+
		    "\"comments\":{"+
		    "\"addcomment\":\"true\""+
		    "},"+
		    "\"minCrv\": \"3\","+
		    "\"displayname\": \"Poll\""+
		"}";
		
		return base;
	
	}	
	
	/**
	 * Set the text associated with the question
	 * @param text the string
	 * @return self reference
	 */
	public PollChatlet setQuestion(String text)
	{
		content.put("text", text);		
		return this;
	}
	
	/**
	 * Set the HTML associated with the question
	 * @param html the HTML string
	 * @return self reference
	 */
	public PollChatlet setQuestionHtml(String html)
	{
		content.put("html", html);		
		return this;
	}
	
	public PollChatlet setDetailsLabel(String label)
	{
		details.put("label", label);		
		return this;
	}
	
	public PollChatlet showDetails(boolean showdetails)
	{
		// Passing true stores "all", the template default, and passing false stores "hidden".
		if(showdetails)
			chatlet.put("detailsLinkVisibility", "all");
		else
			chatlet.put("detailsLinkVisibility", "hidden");		
		return this;
	}

	@Override
	public Reply createReply() {
		return new ReplyImpl(formid);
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
	
	@Override
	public String raw()
	{
		return chatlet.toString();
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
	
	private void loadSections()
	{
		this.content = chatlet.getJSONObject("content");
		// Both keys come from the template, so these lookups succeed. If either key were removed
		// from the template, getJSONObject would throw inside the constructor.
		this.details = chatlet.getJSONObject("detdesc");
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
		// An empty "actionreplace" replaces the template's "replace", and disableMultipleReplies
		// puts it back. The last call decides what raw() shows.
		chatlet.put("actionreplace", "");
		return this;
	}

	@Override
	public Chatlet disableMultipleReplies() {
		chatlet.put("actionreplace", "replace");
		return this;
	}
}
