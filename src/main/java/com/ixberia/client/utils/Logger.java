package com.ixberia.client.utils;

import android.util.Log;

import com.ixberia.client.BuildConfig;

/**
 * Log output, written only while BuildConfig.LOG_DEBUG is on.
 */
public class Logger {

    public static void e(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) {
            Log.e(tag, msg == null ? "null" : msg);
        }
    }
}
