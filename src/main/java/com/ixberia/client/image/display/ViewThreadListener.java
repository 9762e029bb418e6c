/*
 * Shares the view map and the loading set with FinalBitmap. onComplete and onError run on the main
 * thread through FinalBitmap's handler; threadStart is the only call made on the load thread.
 * Views are matched by their mapped uri, so a view remapped or removed meanwhile is skipped.
 */
package com.ixberia.client.image.display;

import android.graphics.Bitmap;
import android.view.View;

import com.ixberia.client.image.core.BitmapDisplayConfig;
import com.ixberia.client.image.core.IMemoryCache;
import com.ixberia.client.utils.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Ends a load on the main thread: every view whose latest request is the task's uri gets the cached
 * bitmap (or the failure display), and the uri is no longer loading. Views asked for another uri
 * meanwhile are left alone.
 */
public class ViewThreadListener implements ThreadListener {
    private static final String TAG = "ViewThreadListener";
    private final Map<View, String> mViews;
    private final Set<String> mLoading;
    private final IMemoryCache mMemoryCache;
    private final Displayer mDisplayer;
    private final BitmapDisplayConfig mConfig;

    public ViewThreadListener(Map<View, String> views, Set<String> loading, IMemoryCache memoryCache,
                              Displayer displayer, BitmapDisplayConfig config) {
        mViews = views;
        mLoading = loading;
        mMemoryCache = memoryCache;
        mDisplayer = displayer;
        mConfig = config;
    }

    @Override
    public void threadStart() {
        // Nothing shows while loading: the views keep what they show.
    }

    @Override
    public void onError(String uri) {
        Logger.e(TAG, "load failed: " + uri);
        finish(uri, null);
    }

    @Override
    public void onComplete(String uri) {
        // The bitmap is read back from the cache. If it was evicted before this ran, get returns
        // null and the views get the failure display.
        finish(uri, mMemoryCache.get(uri));
    }

    private void finish(String uri, Bitmap bitmap) {
        // Clearing the uri first lets a later display call queue a new load for it, for instance
        // after a failure.
        mLoading.remove(uri);
        Iterator<Map.Entry<View, String>> it = mViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<View, String> entry = it.next();
            if (uri.equals(entry.getValue())) {
                // Removing through the iterator is what allows changing the map during the loop.
                // Each view is handled once and then forgets the uri.
                it.remove();
                if (bitmap != null) {
                    mDisplayer.loadCompletedisplay(entry.getKey(), bitmap, mConfig);
                } else {
                    mDisplayer.loadFailDisplay(entry.getKey(), mConfig.getLoadfailBitmap());
                }
            }
        }
    }
}
