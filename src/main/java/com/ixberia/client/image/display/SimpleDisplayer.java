/*
 * Shows the bitmap for both outcomes of a load, choosing how by the view's type.
 */
package com.ixberia.client.image.display;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.ixberia.client.image.core.BitmapDisplayConfig;

/**
 * Puts the bitmap into an ImageView, or as the background of any other view. A failed load with
 * no fail bitmap leaves the view as it is.
 */
public class SimpleDisplayer implements Displayer {

    @Override
    public void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config) {
        show(imageView, bitmap);
    }

    @Override
    public void loadFailDisplay(View imageView, Bitmap bitmap) {
        if (bitmap != null) {
            show(imageView, bitmap);
        }
    }

    private void show(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            // Any other view gets a BitmapDrawable made with the view's resources, so it is scaled
            // for the screen density. As a background, it is stretched to the view's bounds.
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        }
    }
}
