/*
 * Builds a message with a single action by delegating to a PrimaryChatlet that is created with
 * details hidden. The setters forward to that inner chatlet, and setActionLabel adds a reply
 * action keyed resp. raw re-parses the inner JSON and sets detailsLinkVisibility to none before
 * returning it.
 */
package com.renrovik.client.sdk.chatlets;

import com.renrovik.client.sdk.Chatlet;
import com.renrovik.client.sdk.Comment;
import com.renrovik.client.sdk.Reply;
import com.renrovik.client.sdk.impl.CommentImpl;
import com.renrovik.client.sdk.impl.ReplyImpl;

import org.json.JSONObject;

public class TakeActionChatlet implements Chatlet {
	
	private PrimaryChatlet chatlet ;
	
	public TakeActionChatlet() {
		chatlet = new PrimaryChatlet();
		chatlet.showDetails(false);
	}
	
	@Override
	public void setFormId(String formid) {
		chatlet.setFormId(formid);
	}
	
	@Override
	public Reply createReply() {
		// Reads the form id from the inner chatlet at call time; nothing is cached here.
		return new ReplyImpl(chatlet.getFormId());
	}
	
	public Comment createComment() {
		return new CommentImpl(chatlet.getFormId());
	}

	@Override
	public String getFormId() {
		return chatlet.getFormId();
	}
	
	public TakeActionChatlet alias(String k) {
		chatlet.alias(k);
		return this;
	}
	
	public String[] getAlias(){
		return chatlet.getAlias();
	}
	
	@Override
	public String raw() {
		// The override goes onto a fresh copy on each call, so the inner chatlet's own JSON keeps
		// whatever visibility it had.
		JSONObject p = new JSONObject(chatlet.raw()); 
		p.put("detailsLinkVisibility", "none");
		return p.toString();
	}


	@Override
	public void setXSLTForChatlet(String xslt) {
		chatlet.setXSLTForChatlet(xslt);
	}

	@Override
	public void setMetaInfo(String metaInfo) {		
		chatlet.setMetaInfo(metaInfo);
	}

	@Override
	public String getMetaInfo() {
		return null;
	}
	
	@Override
	public TakeActionChatlet setLocale(String locale) {
		return setLocale(locale, "dd MMM yyyy hh:mm a");
	}
	
	@Override
	public TakeActionChatlet setLocale(String locale, String dateFormat) {
		chatlet.setLocale(locale, dateFormat);
		return this;
	}
	
	@Override
	public TakeActionChatlet setExpiry(long absoluteTime) {
		chatlet.setExpiry(absoluteTime);
		return this;
	}
	
	@Override
	public Chatlet setDisplayName(String name) {
		chatlet.setDisplayName(name);
		return this;
	}

	public TakeActionChatlet setActionLabel(String label) {
		// The same label is passed for both label arguments of addReplyAction, with resp as the
		// field key.
		chatlet.addReplyAction(label, "resp", label);
		return this;
	}
	
	public TakeActionChatlet setQuestionHtml(String text) {
		chatlet.setQuestionHtml(text);
		return this;
	}
	
	public Chatlet enableMultipleReplies() {
		chatlet.enableMultipleReplies();
		return this;
	};
	
	public Chatlet disableMultipleReplies() {
		chatlet.disableMultipleReplies();
		return this;
	};
	
	
}
