/*
 * Stand-in for Umeng feedback's UserInfo: the contact the user leaves with the feedback.
 */
package com.umeng.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserInfo {

    private Map<String, String> mContact;

    public Map<String, String> getContact() {
        return mContact;
    }

    public void setContact(Map<String, String> contact) {
        mContact = contact;
    }

    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (mContact != null) {
            json.put("contact", new JSONObject(mContact));
        }
        return json.toString();
    }

    public static UserInfo fromJson(String text) throws JSONException {
        UserInfo info = new UserInfo();
        JSONObject contact = new JSONObject(text).optJSONObject("contact");
        if (contact != null) {
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = contact.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, contact.optString(key));
            }
            info.setContact(map);
        }
        return info;
    }
}
