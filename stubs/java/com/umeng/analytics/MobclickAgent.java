/*
 * Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent). It records and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Does nothing here, whereas Umeng's agent downloads its online parameters from the server.
     */
    public static void updateOnlineConfig(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
