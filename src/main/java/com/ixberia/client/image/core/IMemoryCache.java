/*
 * Bitmap cache keyed by string, with lookup, insert, single removal and full eviction.
 */
package com.ixberia.client.image.core;

import android.graphics.Bitmap;

/**
 * Memory Cache interface
 */
public interface IMemoryCache {
    Bitmap get(String key);

    void put(String key, Bitmap bitmap);

    void remove(String key);

    void evictAll();
}
