/*
 * Stand-in for ShareSDK's PlatformDb: the account signed in on one platform, kept on the device
 * (SharedPreferences file "ShareSDK_<platform name>"). A run signs an account in with putAccount.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {

    private static final String KEY_ID = "userID";
    private static final String KEY_NAME = "nickname";
    private static final String KEY_ICON = "icon";
    private static final String KEY_GENDER = "gender";

    private final SharedPreferences mPreferences;

    PlatformDb(Context context, String platformName) {
        mPreferences = context.getSharedPreferences("ShareSDK_" + platformName, Context.MODE_PRIVATE);
    }

    /** Signs the given account in on this platform, replacing any other. */
    public void putAccount(String userId, String userName, String userIcon, String userGender) {
        mPreferences.edit().clear()
                .putString(KEY_ID, userId)
                .putString(KEY_NAME, userName)
                .putString(KEY_ICON, userIcon)
                .putString(KEY_GENDER, userGender)
                .commit();
    }

    void removeAccount() {
        mPreferences.edit().clear().commit();
    }

    public String getUserId() {
        return mPreferences.getString(KEY_ID, null);
    }

    public String getUserName() {
        return mPreferences.getString(KEY_NAME, null);
    }

    public String getUserIcon() {
        return mPreferences.getString(KEY_ICON, null);
    }

    public String getUserGender() {
        return mPreferences.getString(KEY_GENDER, null);
    }
}
