/*
 * Gathers static image helpers that share no state. display hands loading to FinalBitmap. getimage
 * and compressImage shrink a photo in two steps, first by pixel size and then by JPEG quality.
 * savaBmp writes a bitmap to a cache file for code that needs a path.
 */
package com.ixberia.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.ixberia.client.base.App;
import com.ixberia.client.image.FinalBitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers: showing an image from a URL or a local path, and shrinking photos for upload.
 */
public class ImgUtils {
    private static final String TAG = "ImgUtils";

    /**
     * Shows the image at uri (an http(s) URL or a local file path) in the view, loading it in the
     * background unless it is cached. A file:// URL (an IM image message's) is read as its path.
     */
    public static void display(View view, String uri) {
        if (uri != null && uri.startsWith("file://"))
            uri = uri.substring("file://".length());
        FinalBitmap.getIntance().display(view, uri);
    }

    /**
     * Decodes the photo at path, halved until its longer side is at most 1280 pixels.
     */
    public static Bitmap getimage(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions, not the pixels, to choose the sample size.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // The sample doubles because BitmapFactory rounds sample sizes down to powers of two. A
        // 4000x3000 photo gives 4000, then 2000, then 1000, so the sample is 4 and the result is
        // 1000x750.
        while (Math.max(opts.outWidth, opts.outHeight) / sample > 1280) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Re-encodes the bitmap as JPEG, lowering the quality until it fits in 100 KB (or the quality
     * reaches 10), and returns it decoded again.
     */
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Each pass reuses the buffer after reset: 180 KB at 90, 120 KB at 80 and 95 KB at 70
        // stops at 70. Quality never drops below 10, so the result can stay above 100 KB.
        while (out.size() > 100 * 1024 && quality > 10) {
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Saves the bitmap to a new file in the app's cache dir (PNG when it has alpha, else JPEG) and
     * returns its path, or null when it cannot be written.
     */
    public static String savaBmp(Bitmap bmp) {
        if (bmp == null) {
            Logger.e(TAG, "savaBmp: no bitmap");
            return null;
        }
        boolean png = bmp.hasAlpha();
        try {
            // createTempFile picks a unique name, so repeated camera results never overwrite each
            // other.
            File file = File.createTempFile("img_", png ? ".png" : ".jpg", App.getInstance().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                // try-with-resources closes the stream even if compress throws; the quality of 90
                // is ignored for PNG.
                bmp.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.e(TAG, "savaBmp: " + e);
            return null;
        }
    }
}
