/*
 * Stand-in for Umeng feedback's FeedbackPush (notices of developer replies). No developer replies
 * arrive in this replacement, so it only keeps whether notices were asked for.
 */
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {

    private static FeedbackPush sInstance;
    private boolean mEnabled;

    public static synchronized FeedbackPush getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FeedbackPush();
        }
        return sInstance;
    }

    public void init(boolean enabled) {
        mEnabled = enabled;
    }
}
