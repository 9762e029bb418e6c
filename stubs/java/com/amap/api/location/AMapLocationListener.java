/*
 * Stand-in for AMap's AMapLocationListener. It extends android.location.LocationListener, as the
 * app's listeners override both onLocationChanged forms and the provider callbacks.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
