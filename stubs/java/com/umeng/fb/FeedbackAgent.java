/*
 * Stand-in for Umeng feedback's FeedbackAgent: the user's contact info and the one feedback
 * conversation, both kept on the device (SharedPreferences "umeng_feedback").
 */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;

public class FeedbackAgent {

    private static final String KEY_USER_INFO = "user_info";

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private UserInfo mUserInfo;

    public FeedbackAgent(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
    }

    /** The info set on this agent, else the stored one, else null. */
    public UserInfo getUserInfo() {
        if (mUserInfo != null) {
            return mUserInfo;
        }
        String stored = mPreferences.getString(KEY_USER_INFO, null);
        if (stored == null) {
            return null;
        }
        try {
            return UserInfo.fromJson(stored);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    /** Stores the info set with setUserInfo; false when none was set or it could not be stored. */
    public boolean updateUserInfo() {
        if (mUserInfo == null) {
            return false;
        }
        try {
            return mPreferences.edit().putString(KEY_USER_INFO, mUserInfo.toJson()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Conversation getDefaultConversation() {
        return new Conversation(mContext);
    }
}
