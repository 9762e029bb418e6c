package com.ixberia.client.utils;

/**
 * Voice notes: where each one is kept as an AMR file.
 */
public class Pcm2Amr {

    /**
     * The AMR file of a voice note, named by its key in the record folder.
     */
    public static String getHumPath(String key) {
        return Community.SDPATH_DORESO_RECORD + key + ".amr";
    }
}
