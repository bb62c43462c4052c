package com.renrovik.client.sdk;

/**
 * A message with a form id, aliases and display settings. The setters return the chatlet for
 * chaining.
 */
public interface Chatlet extends Message {
	public void setFormId(String formid);
	public String getFormId();
	public Reply createReply();
	public Comment createComment();
	public Chatlet alias(String alias);
	public String[] getAlias();
	public void setXSLTForChatlet(String xslt);
	public void setMetaInfo(String metaInfo);
	public String getMetaInfo();
	public Chatlet setLocale(String locale);
	public Chatlet setLocale(String locale, String dateformat);
	public Chatlet setExpiry(long epoch);
	public Chatlet setDisplayName(String name);
	public Chatlet enableMultipleReplies();
	public Chatlet disableMultipleReplies();
}
