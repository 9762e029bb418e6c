/*
 * Holds a fixed path for recordings under the external storage root, computed once when the class
 * loads.
 */
package com.ixberia.client.utils;

import android.os.Environment;

/**
 * Folders the app keeps on the device's storage.
 */
public class Community {
    public static final String SDPATH_DORESO_RECORD = Environment.getExternalStorageDirectory().getPath() + "/ixberia/record/";
}
