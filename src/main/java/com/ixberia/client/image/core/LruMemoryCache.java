/*
 * Wraps android.util.LruCache behind IMemoryCache and measures entries in bytes.
 */
package com.ixberia.client.image.core;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps keyed by uri, limited to a number of bytes; the least recently
 * used bitmaps go first.
 */
public class LruMemoryCache implements IMemoryCache {
    private final LruCache<String, Bitmap> mCache;

    /**
     * maxBytes must be positive, since LruCache rejects a size of zero or less.
     */
    public LruMemoryCache(int maxBytes) {
        mCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public Bitmap get(String key) {
        return mCache.get(key);
    }

    @Override
    public void put(String key, Bitmap bitmap) {
        mCache.put(key, bitmap);
    }

    @Override
    public void remove(String key) {
        mCache.remove(key);
    }

    @Override
    public void evictAll() {
        mCache.evictAll();
    }
}
