/*
 * Holds the decode size target that FinalBitmap builds from the screen size. It also holds the
 * bitmap that ViewThreadListener passes to the displayer when a load fails.
 */
package com.ixberia.client.image.core;

import android.graphics.Bitmap;

/**
 * How loaded images are decoded and shown: the largest size worth decoding, and the bitmap shown
 * when a load fails (none: the view keeps what it shows).
 */
public class BitmapDisplayConfig {
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Starts null and changes only through setLoadfailBitmap.
     */
    private Bitmap loadfailBitmap;

    public BitmapDisplayConfig(int bitmapWidth, int bitmapHeight) {
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public Bitmap getLoadfailBitmap() {
        return loadfailBitmap;
    }

    public void setLoadfailBitmap(Bitmap loadfailBitmap) {
        this.loadfailBitmap = loadfailBitmap;
    }
}
