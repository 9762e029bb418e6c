package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for LeanCloud's text message (type -1) in the in-process IM. */
public class AVIMTextMessage extends AVIMTypedMessage {

    private String mText;

    public AVIMTextMessage() {
        super(-1);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    protected void putBody(JSONObject json) throws JSONException {
        json.put("text", mText);
    }
}
