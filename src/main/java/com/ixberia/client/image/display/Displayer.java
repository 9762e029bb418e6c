/*
 * Shows either a loaded bitmap, styled by its display config, or a failure bitmap on a view.
 */
package com.ixberia.client.image.display;

import android.graphics.Bitmap;
import android.view.View;

import com.ixberia.client.image.core.BitmapDisplayConfig;

public interface Displayer {
    void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config);

    void loadFailDisplay(View imageView, Bitmap bitmap);

}
