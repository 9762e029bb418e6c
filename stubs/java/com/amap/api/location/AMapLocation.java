/*
 * Stand-in for AMap's AMapLocation: a host fix (android.location.Location) with the place the
 * host's Geocoder names for it.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private String mProvince;
    private String mCity;
    private String mDistrict;
    private String mAddress;

    public AMapLocation(Location location) {
        super(location);
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public void setDistrict(String district) {
        mDistrict = district;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }
}
