package com.ixberia.client.utils;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.model.CityData;
import com.ixberia.client.model.DoListener;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmCity;

/**
 * Asks the location service for fixes and keeps the last one. Every fix sets LoginInfo.LAT/LNG,
 * which the feeds send. No fix yet gives null; the caller shows location_fail.
 */
public class LocationUtil implements AMapLocationListener {
    private static final String TAG = "LocationUtil";
    private static final long MIN_TIME = 60 * 1000;
    private static final float MIN_DISTANCE = 100;
    private static LocationUtil mLocationUtil;
    private Context mContext;
    private LocationManagerProxy mLocationManagerProxy;
    private AMapLocation mAMapLocation;
    private AMapLocationListener mPlaceListener;

    private LocationUtil(Context context) {
        mContext = context;
        mLocationManagerProxy = LocationManagerProxy.getInstance(context);
    }

    public static synchronized LocationUtil getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (mLocationUtil == null || mLocationUtil.mContext != app) {
            mLocationUtil = new LocationUtil(app);
        }
        return mLocationUtil;
    }

    /**
     * Keeps fixes coming and returns the last one, or null when there is none. With isSave the
     * fix's city and district become the current place.
     */
    public AMapLocation getLocation(boolean isSave) {
        mLocationManagerProxy.requestLocationData(MIN_TIME, MIN_DISTANCE, this);
        if (mAMapLocation == null) {
            AMapLocation last = mLocationManagerProxy.getLastKnownLocation();
            if (last != null) {
                onLocationChanged(last);
            }
        }
        if (mAMapLocation != null && isSave) {
            savePlace(mAMapLocation);
        }
        return mAMapLocation;
    }

    /**
     * Hears of a fix whose district had to be fetched before it could become the current place,
     * once that place is saved.
     */
    public void setPlaceListener(AMapLocationListener listener) {
        mPlaceListener = listener;
    }

    public void stopLocation() {
        mLocationManagerProxy.removeUpdates(this);
    }

    /**
     * The city is matched by name; the district goes in as an area of that city with no aid, which
     * CityData.updateArea matches against the city's stored areas and saves. When the city's areas
     * are fetched first, the place listener hears of the fix once they have landed.
     */
    private void savePlace(final AMapLocation location) {
        if (TextUtils.isEmpty(location.getCity())) {
            Logger.e(TAG, "no city for " + location.getLatitude() + "," + location.getLongitude());
            return;
        }
        OrmCity city = CityData.getCidFromCityName(location.getCity());
        if (city == null) {
            Logger.e(TAG, "unknown city:" + location.getCity());
            return;
        }
        UserUtils.saveCityInfo(city.toString());
        if (!TextUtils.isEmpty(location.getDistrict())) {
            OrmArea area = new OrmArea();
            area.setCid(city.getCid());
            area.setName(location.getDistrict());
            CityData.getAreaFromCity(area, city, new DoListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailed() {
                }

                @Override
                public void onEnd(boolean isHasData) {
                    if (isHasData && mPlaceListener != null) {
                        mPlaceListener.onLocationChanged(location);
                    }
                }
            });
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        mAMapLocation = aMapLocation;
        LoginInfo.LAT = aMapLocation.getLatitude();
        LoginInfo.LNG = aMapLocation.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
    }
}
