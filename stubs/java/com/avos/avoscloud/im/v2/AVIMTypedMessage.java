package com.avos.avoscloud.im.v2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for LeanCloud's typed IM message: a type (-1 text, -2 image), attributes, and what the
 * in-process IM stamps on sending (message id, conversation id, sender, time). getContent is the
 * message as JSON. Each receiver gets its own copy.
 */
public abstract class AVIMTypedMessage implements Cloneable {

    private final int mMessageType;
    private String mMessageId;
    private String mConversationId;
    private String mFrom;
    private long mTimestamp;
    private Map<String, Object> mAttrs;

    protected AVIMTypedMessage(int messageType) {
        mMessageType = messageType;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getFrom() {
        return mFrom;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public Map<String, Object> getAttrs() {
        return mAttrs;
    }

    public void setAttrs(Map<String, Object> attrs) {
        mAttrs = attrs;
    }

    /**
     * The content JSON here keys its fields as type and attrs, with text or url from the subclass,
     * unlike LeanCloud's typed messages, whose content uses _lctype, _lctext and _lcattrs.
     */
    public String getContent() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", mMessageType);
            putBody(json);
            if (mAttrs != null) {
                json.put("attrs", new JSONObject(mAttrs));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /** Adds the subclass's own fields to the JSON content. */
    protected abstract void putBody(JSONObject json) throws JSONException;

    void stamp(String conversationId, String from) {
        mMessageId = UUID.randomUUID().toString().replace("-", "");
        mConversationId = conversationId;
        mFrom = from;
        mTimestamp = System.currentTimeMillis();
    }

    AVIMTypedMessage copy() {
        try {
            AVIMTypedMessage copy = (AVIMTypedMessage) clone();
            copy.mAttrs = mAttrs == null ? null : new HashMap<String, Object>(mAttrs);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
