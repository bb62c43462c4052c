/*
 * The read side of an answer that Context.currentReply returns. Handlers read named fields, or
 * attachment details by field name.
 */
package com.renrovik.client.sdk;

import com.renrovik.client.utils.ContactDetails;
import com.renrovik.client.utils.FileUploadDetails;
import com.renrovik.client.utils.LocationDetails;

import java.util.List;
import java.util.Map;

/**
 * A reply to a chatlet: the fields a person filled in, and who sent them.
 */
public interface Reply extends Message {
	public void setFormId(String formid);
	public String getFormId();
	/**
	 * addField returns the reply, so several fields can be chained.
	 */
	public Reply addField(String field, String value);
	public String getField(String field);
	public String[] extractFields(String[] fields);
	public Map<String, String> getAllFields();
	public String sender();
	public String senderEmail();
	public String senderName();
	public LocationDetails getLocationInfo(String key);
	public FileUploadDetails getFileUploadDetails(String key);
	/**
	 * Returns a list because one contacts field can hold several contacts, each with its own
	 * emails and phones.
	 */
	public List<ContactDetails> getContactDetails(String key);
}
