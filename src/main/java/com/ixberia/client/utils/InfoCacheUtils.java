package com.ixberia.client.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberia.client.base.App;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Small values kept on the device: the server's share URL, and when my posts were last refreshed
 * or edited.
 */
public class InfoCacheUtils {
    private static final String TAG = "InfoCacheUtils";
    private static final String CACHE_KEY = "info_cache";
    private static final String SHARE_URL = "share_url";
    private static final String REFRESH_TIME = "refresh_time";
    private static final String EDIT_TIME = "edit_time";
    /**
     * A post may be pushed up again only this long after the last refresh or edit.
     */
    public static final long REFRESH_INTERVAL = 30 * 60 * 1000;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(CACHE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Fetches the share page address, a JSON object whose "url" names the page.
     */
    public static void refreshShareUrl() {
        MRadarRestClient.get(WDUrl.SHARE_URL, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String url = response.optString("url");
                Logger.e(TAG, "share url:" + url);
                getPreferences(App.getInstance()).edit().putString(SHARE_URL, url).apply();
            }
        });
    }

    /**
     * The share page of a post for one channel, for example url?from=qq&id=12.
     */
    public static String getShareUrl(Context context, String channel, String postId) {
        String url = getPreferences(context).getString(SHARE_URL, "");
        return url + (url.contains("?") ? "&" : "?") + "from=" + channel + "&id=" + postId;
    }

    public static boolean isRefresh(Context context) {
        SharedPreferences sp = getPreferences(context);
        long last = Math.max(sp.getLong(REFRESH_TIME, 0), sp.getLong(EDIT_TIME, 0));
        return System.currentTimeMillis() - last >= REFRESH_INTERVAL;
    }

    public static void saveRefreshTime(Context context) {
        getPreferences(context).edit().putLong(REFRESH_TIME, System.currentTimeMillis()).apply();
    }

    public static void saveEditTime(Context context) {
        getPreferences(context).edit().putLong(EDIT_TIME, System.currentTimeMillis()).apply();
    }
}
