/*
 * Stand-in for AMap's location manager (com.amap.api.location), over the host's LocationManager
 * and Geocoder: fixes come from the host's providers, and each is handed on as an AMapLocation
 * carrying the Geocoder's province, city, district and address.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {

    private static final String TAG = "LocationManagerProxy";

    private static LocationManagerProxy sInstance;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Geocoder mGeocoder;
    private final Map<AMapLocationListener, LocationListener> mForwarders = new HashMap<AMapLocationListener, LocationListener>();

    /** One per application. */
    public static synchronized LocationManagerProxy getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new LocationManagerProxy(app);
        }
        return sInstance;
    }

    private LocationManagerProxy(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGeocoder = new Geocoder(context, Locale.CHINA);
    }

    /** The Geocoder that names every fix; the host supplies its addresses. */
    public Geocoder getGeocoder() {
        return mGeocoder;
    }

    /**
     * Asks every host provider (but the passive one) for fixes at most every minTime ms or
     * minDistance m; they reach listener on the main looper. A listener already asking is left as is.
     */
    public void requestLocationData(long minTime, float minDistance, final AMapLocationListener listener) {
        if (mForwarders.containsKey(listener)) {
            return;
        }
        LocationListener forwarder = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(toAMapLocation(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };
        mForwarders.put(listener, forwarder);
        // Every host provider is asked because this form takes no provider name, unlike AMap's
        // requestLocationData, whose first argument names the one provider to use.
        for (String provider : mLocationManager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            try {
                mLocationManager.requestLocationUpdates(provider, minTime, minDistance, forwarder, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.e(TAG, "no permission for " + provider, e);
            }
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            mLocationManager.removeUpdates(forwarder);
        }
    }

    /** The newest fix any enabled provider holds, or null when there is none. */
    public AMapLocation getLastKnownLocation() {
        Location newest = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location;
            try {
                location = mLocationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                Log.e(TAG, "no permission for " + provider, e);
                continue;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest == null ? null : toAMapLocation(newest);
    }

    private AMapLocation toAMapLocation(Location location) {
        AMapLocation aMapLocation = new AMapLocation(location);
        if (!Geocoder.isPresent()) {
            return aMapLocation;
        }
        try {
            List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                aMapLocation.setProvince(address.getAdminArea());
                // A city ruled directly by the state (北京市) may come only as the admin area.
                aMapLocation.setCity(TextUtils.isEmpty(address.getLocality()) ? address.getAdminArea() : address.getLocality());
                aMapLocation.setDistrict(address.getSubLocality());
                aMapLocation.setAddress(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null);
            }
        } catch (IOException e) {
            Log.e(TAG, "geocoding failed", e);
        }
        return aMapLocation;
    }
}
