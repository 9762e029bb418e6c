package com.ixberia.client.utils;

/**
 * Loader of the device's photos for the photo wall, sized to the screen it is made for.
 * The wall shows its photos through ImgUtils.display, which reads local paths itself.
 */
public class SDCardImageLoader {
    private int screenW, screenH;

    public SDCardImageLoader(int screenW, int screenH) {
        this.screenW = screenW;
        this.screenH = screenH;
    }
}
