/*
 * Keeps the signed-in user's uid, token, name, icon path and post counts in a private
 * SharedPreferences file and mirrors them into public static fields for the rest of the app to
 * read. saveLoginInfo and updataInfo write to the file and clearLoginInfo wipes it. Each of them
 * then calls refreshLoginInfo, which copies the stored values back into the statics, so the
 * statics stay in step with the file. A successful login also starts the IM client. Logout closes
 * that client and removes any authorized Sina Weibo and QQ accounts.
 */
package com.ixberia.client.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.ixberia.client.base.App;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.Utils;

import org.json.JSONObject;

public class LoginInfo {
    private static final String INFO_KEY = "info_key";
    private static final String INFO_UID = "info_uid";
    private static final String INFO_NAME = "info_name";
    private static final String INFO_URL = "info_imgurl";
    private static final String INFO_TOKEN = "info_token";
    private static final String INFO_PUBLISH_COUNT = "info_publish_count";
    private static final String INFO_COLLECT_COUNT = "info_collect_count";
    private static final String TAG = "LoginInfo";
    /**
     * Static mirrors of the stored values, set only by refreshLoginInfo; they read "" or 0 until
     * it first runs and again after a logout.
     */
    public static String UID = "";
    public static String ICON = "";
    public static String NAME = "";
    public static String TOKEN = "";
    public static int PUBLISH_COUNT = 0;
    public static int COLLECT_COUNT = 0;
    public static double LAT, LNG;
    /**
     * Instance fields with plain getters and setters; none of the static methods here read or
     * write them.
     */
    private String uid;
    private String name;
    private String url;

    /**
     * Only status 10 counts as success. Any other status, or a missing one (read as -1), shows a
     * toast with the code and returns false without touching stored data. For example, status 3
     * shows "登录失败:3".
     */
    public static boolean saveLoginInfo(JSONObject result) {
        Logger.e(TAG, "result:" + result.toString());

        int Code = result.optInt("status", -1);
        switch (Code) {
            case 10:
                String uid = result.optString("uid", "");
                String token = result.optString("access_token", "");

                int publish_count = result.optInt("publish_posts_count", 0);
                int collect_count = result.optInt("collect_posts_count", 0);
                // user_profile is optional; when it is absent, the stored name and icon keep their
                // previous values.
                JSONObject userInfo = result.optJSONObject("user_profile");


                SharedPreferences sp = App.getInstance().getSharedPreferences(INFO_KEY,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(INFO_UID, uid);
                editor.putString(INFO_TOKEN, token);

                if (userInfo != null) {
                    String name = userInfo.optString("uname");
                    String url = userInfo.optString("portrait_img_path", "");
                    editor.putString(INFO_NAME, name);
                    editor.putString(INFO_URL, url);
                }
                editor.putInt(INFO_PUBLISH_COUNT, publish_count);
                editor.putInt(INFO_COLLECT_COUNT, collect_count);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so refreshLoginInfo on the next line already sees the new values.
                editor.apply();
                refreshLoginInfo();

                // Reached only on success, after the static fields hold the new uid and token.
                IM.getInstance().init();
                return true;
            default:
                Utils.toast("登录失败:" + Code);
                return false;
        }
    }

    /**
     * Overwrites uid, name and icon only; token and counts are kept. A missing uid is stored as
     * "", so refreshLoginInfo then reports no user.
     */
    public static void updataInfo(JSONObject object) {
        SharedPreferences sp = App.getInstance().getSharedPreferences(INFO_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(INFO_UID, object.optString("uid"));
        editor.putString(INFO_NAME, object.optString("uname", ""));
        editor.putString(INFO_URL, object.optString("portrait_img_path", ""));
        editor.apply();
        refreshLoginInfo();
    }

    /**
     * Returns true only when a non-empty uid is stored, so callers can use it as the logged-in
     * check.
     */
    public static boolean refreshLoginInfo() {
        SharedPreferences sp = App.getInstance().getSharedPreferences(INFO_KEY,
                Context.MODE_PRIVATE);
        UID = sp.getString(INFO_UID, "");
        NAME = sp.getString(INFO_NAME, "");
        ICON = sp.getString(INFO_URL, "");
        TOKEN = sp.getString(INFO_TOKEN, "");
        PUBLISH_COUNT = sp.getInt(INFO_PUBLISH_COUNT, 0);
        COLLECT_COUNT = sp.getInt(INFO_COLLECT_COUNT, 0);
        return !TextUtils.isEmpty(UID);
    }

    public static void clearLoginInfo() {
        // The close result is ignored, and the local data is cleared whether or not the close
        // succeeds.
        IM.getInstance().getAVIMClient().close(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVException e) {

            }
        });
        SharedPreferences sp = App.getInstance().getSharedPreferences(INFO_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
        // removeAccount is called only for platforms that report a valid authorization.
        Platform sina = ShareSDK.getPlatform(App.getInstance(), SinaWeibo.NAME);
        if (sina.isValid()) {
            sina.removeAccount();
        }
        Platform qq = ShareSDK.getPlatform(App.getInstance(), QQ.NAME);
        if (qq.isValid()) {
            qq.removeAccount();
        }

        // After clear(), this resets every static to "" or 0 and returns false.
        refreshLoginInfo();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
