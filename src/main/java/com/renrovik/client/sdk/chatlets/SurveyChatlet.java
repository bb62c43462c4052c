/*
 * Builds a survey message as a JSON object: the constructor parses a fixed template, the setters
 * write into it, each addOption appends a reply button whose resp field carries the option text,
 * and raw serializes the current state. The resp key links the buttons to the template's detail
 * and summary fields, which show and count responses under that key. The form id set here is
 * handed to each Reply or Comment created afterwards, and aliases are kept beside the JSON.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class SurveyChatlet implements Chatlet {
	
	/**
	 * Mutable JSON state parsed from the template; every setter edits it in place and raw
	 * serializes whatever it holds at the time of the call.
	 */
	private JSONObject chatlet;
	private String formid;
	
	public SurveyChatlet() {
		this.chatlet = new JSONObject(getBasicTemplate());
	}

	private String getBasicTemplate() {
		return "{\"content\":{\"text\":\"\"},\"summdesc\":{\"fields\":[{\"drilldown\":\"resp\",\"operation\":\"Count\",\"hidden\":\"true\",\"name\":\"yesno\",\"display\":\"Count\",\"fieldname\":\"resp\"}]},\"xslt\":\"survey-2.7.2\",\"detailsLinkVisibility\":\"all\",\"detdesc\":{\"label\":\"Replies\",\"showcount\":\"true\",\"fields\":[{\"display\":\"Response\",\"key\":\"resp\"}]},\"actionreplace\":\"replace\",\"type\":\"primary\",\"actions\":{\"actitem\":[]},\"comments\":{\"addcomment\":\"false\"},\"minCrv\":\"3\",\"displayname\":\"Bestseller Survey\",\"rim\":{}}";
	}
	
	/**
	 * Filled by alias and copied out by getAlias; it is kept outside the JSON, so raw never emits
	 * the aliases.
	 */
	private ArrayList<String> registerForReply = new ArrayList<>();
	
	@Override
	public void setFormId(String formid) {
		this.formid = formid;
	}
	
	@Override
	public Reply createReply() {
		// A Reply or Comment gets the form id as it stands when created; a later setFormId does
		// not change it, and before any setFormId the id is null.
		return new ReplyImpl(this.formid);
	}
	
	public Comment createComment() {
		return new CommentImpl(this.formid);
	}

	@Override
	public String getFormId() {
		return formid;
	}

	@Override
	public Chatlet setLocale(String locale) {
		// The default pattern uses a 12-hour clock with an AM/PM marker.
		return setLocale(locale, "dd MMM yyyy hh:mm a");
	}
	
	@Override
	public Chatlet setLocale(String locale, String dateFormat) {		
		chatlet.put("datelocale",locale);
		chatlet.put("dateformat", dateFormat);
		return this;
	}
	
	@Override
	public Chatlet setExpiry(long absoluteTime) {
		chatlet.put("futureExpiry",absoluteTime);
		return this;
	}

	@Override
	public Chatlet setDisplayName(String name) {
		chatlet.put("displayname", name);
		return this;
	}
	
	public SurveyChatlet setQuestion(String question) {
		// The template always has a content object, so the question lands in content.text.
		chatlet.getJSONObject("content").put("text", question);
		return this;
	}

	public SurveyChatlet addOption(String o) {
		// o is quoted as a JSON string, so plain text stays the option's text.
		String template = "{\"button\":{\"deffields\":{\"resp\":"+JSONObject.quote(o)+"},\"resptype\":\"sendmsg\",\"label\":\"Reply\"}}";
		// Each call appends one button, so options keep their call order and a repeated option
		// becomes a second button.
		chatlet.getJSONObject("actions").getJSONArray("actitem").put(new JSONObject(template));
		return this;
	}
	
	@Override
	public void setXSLTForChatlet(String xslt) {
		chatlet.put("xslt", xslt);
	}
	
	public void enableComments(boolean flag) {
	    // Writes a JSON boolean into comments.addcomment, which raw then emits unquoted.
	    chatlet.getJSONObject("comments").put("addcomment", flag);
	}

	@Override
	public void setMetaInfo(String metaInfo) {
		chatlet.put("meta-info", metaInfo);	
	}

	@Override
	public String raw() {
		return chatlet.toString();
	}
	
	public Chatlet alias(String k) {
		registerForReply.add(k);
		return this;
	}
	
	public String[] getAlias(){
		// Passing a zero-length array makes toArray return a new array, so changing the result
		// leaves the registered aliases untouched.
		return registerForReply.toArray(new String[0]);
	}
	
	@Override
	public String getMetaInfo() {
		return null;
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
