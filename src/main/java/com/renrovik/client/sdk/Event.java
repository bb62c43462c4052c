package com.renrovik.client.sdk;

import com.renrovik.client.utils.UserDetail;

import java.util.List;

import org.json.JSONObject;

/**
 * A room membership event and the users it names.
 */
public interface Event {

	public enum Type {
		BOT_ADDED, MEMBER_ADDED, MEMBER_LEFT, MEMBER_REMOVED
	}

	public Type type();
	public JSONObject data();
	public String getMessage();
	public long getDate();
	public List<UserDetail> getUserDetails();
}
