/*
 * display checks the memory cache first. On a miss, it records the view's wanted uri and queues
 * one load per uri on the pool. The pool thread reads the bytes, decodes them down toward the
 * screen size and caches the result. It then posts back to the main looper, where
 * ViewThreadListener draws the bitmap on the waiting views and clears the uri from mLoading.
 */
package com.ixberia.client.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixberia.client.image.core.BitmapDisplayConfig;
import com.ixberia.client.image.core.IMemoryCache;
import com.ixberia.client.image.core.LruMemoryCache;
import com.ixberia.client.image.display.Displayer;
import com.ixberia.client.image.display.SimpleDisplayer;
import com.ixberia.client.image.display.ThreadListener;
import com.ixberia.client.image.display.ViewThreadListener;
import com.ixberia.client.image.download.Downloader;
import com.ixberia.client.image.download.SimpleDownloader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s) URLs or local file paths into views. Bitmaps are decoded no larger
 * than the screen needs and kept in a memory cache keyed by uri. Loads run on a small thread
 * pool; results are shown on the main looper, only on views whose latest request is that uri.
 * Call display from the main thread.
 */
public class FinalBitmap {
    private static FinalBitmap mInstance;

    private final IMemoryCache mMemoryCache;
    private final Downloader mDownloader = new SimpleDownloader();
    private final Displayer mDisplayer = new SimpleDisplayer();
    private final BitmapDisplayConfig mDisplayConfig;
    private final ThreadListener mListener;
    // each view's latest requested uri, and the uris being loaded (main thread only)
    private final Map<View, String> mViews = new WeakHashMap<>();
    private final Set<String> mLoading = new HashSet<>();
    /**
     * Three threads, so at most three images are read and decoded at once; further loads wait in
     * the executor's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized FinalBitmap getIntance() {
        if (mInstance == null) {
            mInstance = new FinalBitmap();
        }
        return mInstance;
    }

    private FinalBitmap() {
        // The cache gets one eighth of the heap in bytes, capped to fit an int: a 256 MB heap
        // gives a 32 MB cache.
        mMemoryCache = new LruMemoryCache((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE));
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // The whole screen's pixel size is the decode target for every image, whatever the view's
        // size.
        mDisplayConfig = new BitmapDisplayConfig(dm.widthPixels, dm.heightPixels);
        mListener = new ViewThreadListener(mViews, mLoading, mMemoryCache, mDisplayer, mDisplayConfig);
    }

    public void display(View view, final String uri) {
        if (TextUtils.isEmpty(uri)) {
            // Dropping the view's entry stops a load still running for its old uri from drawing on
            // it; the view keeps what it shows.
            mViews.remove(view);
            return;
        }
        Bitmap bitmap = mMemoryCache.get(uri);
        if (bitmap != null) {
            // Removed for the same reason, so an older pending load cannot replace the cached
            // bitmap shown now.
            mViews.remove(view);
            mDisplayer.loadCompletedisplay(view, bitmap, mDisplayConfig);
            return;
        }
        mViews.put(view, uri);
        // add returns false when the uri is already loading, so a second view asking for it just
        // waits on the first load.
        if (mLoading.add(uri)) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    load(uri);
                }
            });
        }
    }

    public Bitmap getBitmapFromCache(String uri) {
        return mMemoryCache.get(uri);
    }

    public void clearMemoryCache() {
        mMemoryCache.evictAll();
    }

    private void load(final String uri) {
        mListener.threadStart();
        // Any uri starting with "http", https included, is fetched; everything else is read as a
        // file path.
        String type = uri.startsWith("http") ? SimpleDownloader.TYPE_HTTP : SimpleDownloader.TYPE_FILE;
        byte[] data = mDownloader.download(uri, type);
        Bitmap bitmap = data == null ? null : decode(data);
        if (bitmap != null) {
            mMemoryCache.put(uri, bitmap);
        }
        final boolean loaded = bitmap != null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loaded) {
                    mListener.onComplete(uri);
                } else {
                    mListener.onError(uri);
                }
            }
        });
    }

    // halves the decoded size while it stays at least the configured width and height
    private Bitmap decode(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int sample = 1;
        // Example: with a 1080x1920 target, a 4320x7680 image passes at 2 and at 4 but not at 8
        // (540 < 1080), so it decodes at sample 4 to 1080x1920. If the bounds pass fails, outWidth
        // is -1 and the sample stays 1.
        while (opts.outWidth / (sample * 2) >= mDisplayConfig.getBitmapWidth()
                && opts.outHeight / (sample * 2) >= mDisplayConfig.getBitmapHeight()) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
