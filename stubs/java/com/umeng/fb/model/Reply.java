/*
 * Stand-in for Umeng feedback's Reply: one message of a feedback conversation.
 */
package com.umeng.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply {

    public static final String TYPE_USER_REPLY = "user_reply";
    public static final String TYPE_DEV_REPLY = "dev_reply";
    public static final String STATUS_NOT_SENT = "not_sent";
    public static final String STATUS_SENT = "sent";

    public final String content;
    public final String type;
    public final long created_at;
    public String status;

    Reply(String content, String type, long createdAt, String status) {
        this.content = content;
        this.type = type;
        this.created_at = createdAt;
        this.status = status;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("content", content);
        json.put("type", type);
        json.put("created_at", created_at);
        json.put("status", status);
        return json;
    }

    static Reply fromJson(JSONObject json) {
        return new Reply(json.optString("content"), json.optString("type"),
                json.optLong("created_at"), json.optString("status"));
    }
}
