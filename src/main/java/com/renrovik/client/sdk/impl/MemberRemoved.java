/*
 * Carries a member-removed event as the given JSON payload and user list, held by reference,
 * reading message and date from that payload whenever asked.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Event;
import com.renrovik.client.utils.UserDetail;

import java.util.List;

import org.json.JSONObject;

public class MemberRemoved implements Event {
    private JSONObject data;
    private List<UserDetail> userDetails;

    public MemberRemoved(JSONObject data,List<UserDetail> userDetails){
        this.data = data;
        this.userDetails = userDetails;
    }

    @Override
    public Type type() {
        return Type.MEMBER_REMOVED;
    }

    @Override
    public JSONObject data() {
        return data;
    }

    @Override
    public String getMessage() {
        // Throws if the payload lacks a message key.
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
