/*
 * Membership event parsed from JSON text. Its type comes from the payload's type field and the
 * includeBot flag, and its message and date are read from the parsed object.
 */
package com.renrovik.client.sdk.impl;

import com.renrovik.client.sdk.Event;
import com.renrovik.client.utils.UserDetail;

import java.util.List;

import org.json.JSONObject;

public class EventImpl implements Event {

    private Type type;
    private JSONObject data;
    private List<UserDetail> userDetails;

    /**
     * A "joined" payload becomes BOT_ADDED when includeBot is true and MEMBER_ADDED otherwise;
     * "left" maps to MEMBER_LEFT and "kicked" to MEMBER_REMOVED. Text that is not JSON or has no
     * type key throws here.
     */
    public EventImpl(String data, boolean includeBot, List<UserDetail> userDetails) {
        this.data = new JSONObject(data);
        if ("joined".equals(this.data.getString("type")) && !includeBot)
            type = Type.MEMBER_ADDED;
        else if ("joined".equals(this.data.getString("type")) && includeBot)
            type = Type.BOT_ADDED;
        else if ("left".equals(this.data.getString("type")))
            type = Type.MEMBER_LEFT;
        else if ("kicked".equals(this.data.getString("type")))
            type = Type.MEMBER_REMOVED;
        this.userDetails = userDetails;
    }

    @Override
    public Type type() {
        return this.type;
    }

    /**
     * Returns a fresh parse of the stored object, so callers cannot alter this event.
     */
    @Override
    public JSONObject data() {
        return new JSONObject(this.data.toString());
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
