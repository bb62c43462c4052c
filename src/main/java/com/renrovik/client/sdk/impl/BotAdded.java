/*
 * Event of type BOT_ADDED that wraps a JSON payload and a list of user details as given, and reads
 * the message and date straight from the payload.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Event;
import com.renrovik.client.utils.UserDetail;

import java.util.List;

import org.json.JSONObject;

public class BotAdded implements Event {
	private JSONObject data;
    private List<UserDetail> userDetails;
	public BotAdded(JSONObject data, List<UserDetail> userDetails) {
		this.data = data;
        this.userDetails = userDetails;
	}
	@Override
	public Type type() {
		return Event.Type.BOT_ADDED;
	}

	/**
	 * Returns the stored object itself, so changes made by the caller alter this event.
	 */
	@Override
	public JSONObject data() {
		return data;
	}

	@Override
	public String getMessage() {
		return data.getString("message");
	}

	@Override
	public long getDate() {
		return data.getLong("date");
	}

    @Override
    public List<UserDetail> getUserDetails() {
        return userDetails;
    }
}
