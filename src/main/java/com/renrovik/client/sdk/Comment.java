package com.renrovik.client.sdk;

/**
 * A comment on a chatlet, and who wrote it.
 */
public interface Comment extends Message {
	public void setFormId(String formid);
	public String getFormId();
	public Comment addComment(String txt);
	public String getComment();
	public String sender();
	public String senderEmail();
	public String senderName();
}
