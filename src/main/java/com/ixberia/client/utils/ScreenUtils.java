package com.ixberia.client.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, read once from the first screen that starts.
 */
public class ScreenUtils {
    private static int mScreenW;
    private static int mScreenH;

    public static void initScreen(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        mScreenW = metrics.widthPixels;
        mScreenH = metrics.heightPixels;
    }

    public static int getScreenW() {
        return mScreenW;
    }

    public static int getScreenH() {
        return mScreenH;
    }
}
