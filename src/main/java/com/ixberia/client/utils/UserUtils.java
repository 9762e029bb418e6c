/*
 * Keeps the user's chosen location as four strings in one private SharedPreferences file, one per
 * level: city, area, children and community. Each save method writes its own level and blanks
 * every level below it, so a lower choice never outlives a change above it. The getters read the
 * file afresh on each call. When nothing is stored, city and area fall back to built-in defaults,
 * while children and community come back null. getRegistRarea joins the four current values into
 * one underscore-separated string.
 */
package com.ixberia.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixberia.client.base.App;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.ormlite.location.OrmCity;
import com.ixberia.client.ormlite.location.OrmCommunity;

public class UserUtils {

    /**
     * Name of the preferences file; the other four constants are keys inside it.
     */
    public static final String KEY = "LocationInfo";
    public static final String CITYINFO = "cityInfo";
    public static final String AREAINFO = "areaInfo";
    public static final String CHILDRENINFO = "childrenInfo";
    public static final String COMMUNITYINFO = "community";

    /**
     * The public getCurrent methods only delegate to the private readers, so every call reads
     * preferences again and nothing is cached.
     */
    public static OrmCity getCurrentCity(){
        return getCityInfo();
    }
    public static OrmArea getCurrentArea(){
        return getAreaInfo();
    }
    public static OrmChildren getCurrentChildren(){
        return getChildrenInfo();
    }
    public static OrmCommunity getCurrentCommunity(){
        return getCommunityInfo();
    }

    /**
     * Storing a city blanks area, children and community, which the readers then treat as unset;
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void saveCityInfo(String cityInfo){
        SharedPreferences sharedPreferences=App.getInstance().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(CITYINFO, cityInfo);
        editor.putString(AREAINFO, "");
        editor.putString(CHILDRENINFO, "");
        editor.putString(COMMUNITYINFO, "");
        editor.apply();
    }

    private static OrmCity getCityInfo(){
        SharedPreferences sharedPreferences=App.getInstance().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String  cityInfo=sharedPreferences.getString(CITYINFO, "");
        // An empty or missing value gives a new OrmCity filled with the defaults below; otherwise
        // OrmCity.getOrmCity builds the city from the stored string.
        OrmCity city=TextUtils.isEmpty(cityInfo)?new OrmCity():OrmCity.getOrmCity(cityInfo);
        if (TextUtils.isEmpty(cityInfo)){
            city.setCid("1");
            city.setName("北京");
            city.setJiancheng("bj");
            city.setPinyin("beijing");
        }
        return city;
    }

    public static void saveAreaInfo(String areaInfo){
        SharedPreferences sharedPreferences=App.getInstance().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(AREAINFO, areaInfo);
        editor.putString(CHILDRENINFO, "");
        editor.putString(COMMUNITYINFO, "");
        editor.apply();
    }

    private static OrmArea getAreaInfo(){
        SharedPreferences sharedPreferences=App.getInstance().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String areaInfo=sharedPreferences.getString(AREAINFO, "");
        OrmArea area;
        if(TextUtils.isEmpty(areaInfo)){
            area=new OrmArea();
            area.setAid("1143");
            area.setPid("1");
            area.setName("海淀");
            // The default area takes its cid from the current city, so it carries a stored city's
            // id even when that city is not the default one.
            area.setCid(getCityInfo().getCid());
            area.setPinyin_a("haidian");
        }else {
            Logger.e("getAreaInfo",areaInfo);
            area=OrmArea.getOrmArea(areaInfo);
        }
        return area;
    }

    /**
     * Clears only the community below it; the stored city and area stay as they are.
     */
    public static void saveChildrenInfo(String childrenInfo){
        SharedPreferences sharedPreferences=App.getInstance().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(CHILDRENINFO, childrenInfo);
        editor.putString(COMMUNITYINFO, "");
        editor.apply();
    }

    private static OrmChildren getChildrenInfo(){
        SharedPreferences sharedPreferences=App.getInstance().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String childrenInfo=sharedPreferences.getString(CHILDRENINFO, "");
        // Null when nothing is stored, so callers must check for it, as getRegistRarea does.
        return TextUtils.isEmpty(childrenInfo)?null:OrmChildren.getOrmChildren(childrenInfo);
    }

    /**
     * Community is the lowest level, so nothing else is cleared.
     */
    public static void saveCommunityInfo(String communityInfo){
        SharedPreferences sharedPreferences=App.getInstance().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(COMMUNITYINFO, communityInfo);
        editor.apply();
    }

    private static OrmCommunity getCommunityInfo(){
        SharedPreferences sharedPreferences=App.getInstance().getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String communityInfo=sharedPreferences.getString(COMMUNITYINFO, "");
        return TextUtils.isEmpty(communityInfo)?null:OrmCommunity.getOrmCommunity(communityInfo);
    }

    /**
     * Joins community id, children pinyin_a, area pinyin_a and city jiancheng with exactly three
     * underscores, whatever is missing; with no children or community stored and the default area
     * and city, the result is "__haidian_bj". Each getCurrent call re-reads preferences, so a
     * value is read twice when present.
     */
    public static String getRegistRarea() {
        String rarea="";
        if (getCurrentCommunity() != null) {
            rarea += (getCurrentCommunity().getId());
        }
        rarea += "_";
        if (getCurrentChildren() != null) {
            rarea += (getCurrentChildren().getPinyin_a());
        }
        rarea += "_";
        if (getCurrentArea() != null) {
            rarea += (getCurrentArea().getPinyin_a());
        }
        rarea += "_";
        if (getCurrentCity() != null) {
            rarea += (getCurrentCity().getJiancheng());
        }

        return rarea;
    }
}
