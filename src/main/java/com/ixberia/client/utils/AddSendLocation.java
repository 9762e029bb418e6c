/*
 * Keeps one static place being filled in and enforces the city, area, sub-area and community
 * order: each setter clears the levels below it. Setting a city therefore ends with a fresh empty
 * area and no sub-area or community. getIntance seeds the object from UserUtils, and
 * getRegistRarea flattens it to the underscore-joined form.
 */
package com.ixberia.client.utils;

import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.ormlite.location.OrmCity;
import com.ixberia.client.ormlite.location.OrmCommunity;

/**
 * The place of the listing being sent, shared by AddSendActivity and its pickers (AddLocationActivity,
 * CityInfoActivity): city, area, sub-area (children) and community. Like UserUtils, setting one level
 * blanks the levels below it.
 */
public class AddSendLocation {
    private static AddSendLocation mAddSendLocation;

    private OrmCity mOrmCity;
    private OrmArea mOrmArea;
    private OrmChildren mOrmChildren;
    private OrmCommunity mOrmCommunity;

    /**
     * @param isNew true starts a new place from the user's current one (UserUtils); false returns
     *              the place being edited.
     */
    public static AddSendLocation getIntance(boolean isNew) {
        // Without isNew an existing object is kept, but if none exists yet one is seeded anyway,
        // so the result is never null.
        if (isNew || mAddSendLocation == null) {
            mAddSendLocation = new AddSendLocation();
            mAddSendLocation.mOrmCity = UserUtils.getCurrentCity();
            mAddSendLocation.mOrmArea = UserUtils.getCurrentArea();
            mAddSendLocation.mOrmChildren = UserUtils.getCurrentChildren();
            mAddSendLocation.mOrmCommunity = UserUtils.getCurrentCommunity();
        }
        return mAddSendLocation;
    }

    public OrmCity getOrmCity() {
        return mOrmCity;
    }

    /**
     * A new city gets an area of its own with no aid yet, as UserUtils' default area does, so that
     * AddLocationActivity can load the city's areas by its cid.
     */
    public void setOrmCity(OrmCity ormCity) {
        mOrmCity = ormCity;
        // A null city leaves the area null as well.
        OrmArea ormArea = null;
        if (ormCity != null) {
            ormArea = new OrmArea();
            ormArea.setAid("");
            ormArea.setName("");
            ormArea.setCid(ormCity.getCid());
        }
        setOrmArea(ormArea);
    }

    public OrmArea getOrmArea() {
        return mOrmArea;
    }

    public void setOrmArea(OrmArea ormArea) {
        mOrmArea = ormArea;
        // Passing null here also clears the community through setOrmChildren.
        setOrmChildren(null);
    }

    public OrmChildren getOrmChildren() {
        return mOrmChildren;
    }

    public void setOrmChildren(OrmChildren ormChildren) {
        mOrmChildren = ormChildren;
        // Only the community is cleared, since no level sits below it.
        mOrmCommunity = null;
    }

    public OrmCommunity getOrmCommunity() {
        return mOrmCommunity;
    }

    /**
     * Only the community changes; setting any level above it afterwards would clear it again, so
     * callers set those levels first.
     */
    public void setOrmCommunity(OrmCommunity ormCommunity) {
        mOrmCommunity = ormCommunity;
    }

    /**
     * The server's area string, community id, sub-area, area and city, as UserUtils.getRegistRarea
     * builds it: for example "101_zhongguancun_haidian_bj"; a missing level leaves its field empty.
     */
    public String getRegistRarea() {
        String rarea = "";
        if (mOrmCommunity != null) {
            rarea += mOrmCommunity.getId();
        }
        // Separators are always added, so the result always has three underscores; with nothing
        // set it is "___".
        rarea += "_";
        if (mOrmChildren != null) {
            rarea += mOrmChildren.getPinyin_a();
        }
        rarea += "_";
        if (mOrmArea != null) {
            rarea += mOrmArea.getPinyin_a();
        }
        rarea += "_";
        if (mOrmCity != null) {
            rarea += mOrmCity.getJiancheng();
        }
        return rarea;
    }
}
