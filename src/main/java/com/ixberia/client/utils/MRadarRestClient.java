package com.ixberia.client.utils;

import android.text.TextUtils;

import com.ixberia.client.chat.LoginInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends every request of the app through one loopj client and adds the user's access-token. When the
 * system property "ixberia.server" holds an address (for example http://127.0.0.1:8089), the scheme
 * and host of each URL are replaced with it; unset, URLs go out as written.
 */
public class MRadarRestClient {
    public static final String SERVER_PROPERTY = "ixberia.server";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare().get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare().post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare().put(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare().delete(null, getAbsoluteUrl(url), null, params, responseHandler);
    }

    private static AsyncHttpClient prepare() {
        client.removeHeader("access-token");
        if (!TextUtils.isEmpty(LoginInfo.TOKEN)) {
            client.addHeader("access-token", LoginInfo.TOKEN);
        }
        return client;
    }

    /**
     * The URL that really goes out: scheme and host replaced by the server setting when it is set.
     */
    public static String getAbsoluteUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server) || url == null || !url.startsWith("http")) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        int path = url.indexOf('/', start);
        return server + (path < 0 ? "" : url.substring(path));
    }
}
