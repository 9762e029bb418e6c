/*
 * Loads and caches location data: a city table seeded once from a bundled asset, areas per city,
 * and the sub-areas and communities below them, all stored through LocationeHelper's DAOs. The
 * area and community fetches first check the local tables and only call the remote API when
 * nothing is stored for the key, so later calls are served from the database. Network results
 * arrive on loopj callbacks, are written with createIfNotExists, and are reported through a
 * DoListener whose onEnd receives whether rows now exist. One static fail counter is shared by
 * every area request made through getAreaFromCity.
 */
package com.ixberia.client.model;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.ixberia.client.ormlite.location.LocationeHelper;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.ormlite.location.OrmCity;
import com.ixberia.client.ormlite.location.OrmCommunity;
import com.ixberia.client.ui.view.ContactItemInterface;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.UserUtils;
import com.ixberia.client.utils.Utils;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityData {
    /**
     * Upper bound on retries after failed area requests; CurrentFailCount is compared with it
     * before each new attempt.
     */
    private static final int MaxFailCount = 10;
    /**
     * Static, so it is shared by all getAreaFromCity calls for the life of the process; it is only
     * ever incremented here, so once it reaches MaxFailCount, failures no longer trigger retries
     * for any city.
     */
    private static int CurrentFailCount = 0;

    public static void init(Context context) {
        try {
            // Seeds only when the city table is empty, so the asset is parsed once per fresh
            // database; a missing asset or an SQL error is printed and swallowed.
            if (LocationeHelper.getHelper().getOrmCityDao().countOf() == 0) {
                InputStream is_city = context.getAssets().open("city.json");
                String jsonArrayString = Utils.InputStreamTOString(is_city);
                // Passes true for withPinyin, while the hot-city list in getSampleContactList
                // passes false.
                LocationeHelper.getHelper().saveLocationCityBatchTasks(parseJsonCityArray(jsonArrayString, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<ContactItemInterface> getSampleContactList(Context context) {
        // If the asset cannot be read, the string stays empty, parseJsonCityArray then yields an
        // empty list, and only the stored cities are returned.
        String jsonArrayString = "";
        try {
            InputStream is_hot = context.getAssets().open("hotcity.json");
            jsonArrayString = Utils.InputStreamTOString(is_hot);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hot cities are added first so they head the list, followed by every city in the table.
        List<ContactItemInterface> items = new ArrayList<>();
        //Add Hot City Info
        items.addAll(parseJsonCityArray(jsonArrayString, false));
        try {
            // A database error is printed and the list is returned holding only the hot cities.
            items.addAll(LocationeHelper.getHelper().getOrmCityDao().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Strips every occurrence of three suffix characters anywhere in the name, then matches the
     * result against the name column; with no % wildcards added, LIKE compares against the whole
     * stripped string. Returns the first match, or null when none matches or the query fails;
     * cityName must be non-null.
     */
    public static OrmCity getCidFromCityName(String cityName) {
        OrmCity city = null;
        String citystr = cityName.replace("市", "").replace("区", "").replace("县", "");
        try {
            city = LocationeHelper.getHelper().getOrmCityDao().queryBuilder().where().like("name", citystr).queryForFirst();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return city;
    }

    /**
     * Runs only when the area has no aid yet. It looks up a stored area with the same cid whose
     * name matches the stripped name and saves that row's string form through
     * UserUtils.saveAreaInfo; the found row only replaces the local parameter, so the caller's
     * object is unchanged.
     */
    protected static void updateArea(OrmArea ormArea) {
        if (TextUtils.isEmpty(ormArea.getAid())) {
            String areastr = ormArea.getName().replace("市", "").replace("区", "").replace("县", "");
            try {
                long areacount = LocationeHelper.getHelper().getOrmAreaDao().queryBuilder().where().eq("cid", ormArea.getCid()).countOf();
                // The count check skips the name query when no areas for this cid have been
                // fetched yet.
                if (areacount > 0) {
                    ormArea = LocationeHelper.getHelper().getOrmAreaDao().queryBuilder().where().eq("cid", ormArea.getCid()).and().like("name", areastr).queryForFirst();
                    if (ormArea != null) {
                        UserUtils.saveAreaInfo(ormArea.toString());
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when at least one area row exists for the area's cid; an SQL error is printed and
     * counts as no data.
     */
    public static boolean isHasAreaData(OrmArea ormArea) {
        long areacount = 0;
        try {
            areacount = LocationeHelper.getHelper().getOrmAreaDao().queryBuilder().where().eq("cid", ormArea.getCid()).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return areacount > 0;
    }


    /**
     * Resolves the area from stored rows first. When none exist for the cid it fetches them, saves
     * them, resolves again and tells doListener whether rows now exist. If areas are already
     * stored, no request is made and doListener is not called.
     */
    public static void getAreaFromCity(final OrmArea ormArea, final OrmCity ormCity, final DoListener doListener) {
        updateArea(ormArea);
        if (!isHasAreaData(ormArea)) {
            String url = "https://api.market.example/locations/area/" + ormArea.getCid();
            MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Only a JSON array body is persisted; an object body goes to the super
                    // handler and is not saved.
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    super.onSuccess(statusCode, headers, response);
                    // saveArea must run before updateArea so the second lookup can find the newly
                    // stored rows.
                    saveArea(response, ormArea.getCid(), ormCity);
                    updateArea(ormArea);
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Retries by re-entering getAreaFromCity, which repeats updateArea and the
                    // stored-data check; with MaxFailCount at 10, at most ten retries are issued
                    // across the whole process.
                    if (CurrentFailCount < MaxFailCount) {
                        CurrentFailCount++;
                        getAreaFromCity(ormArea, ormCity, doListener);
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish runs after either outcome of each attempt, so with retries the
                    // listener can get onEnd once per attempt; the count is re-read from the table
                    // rather than taken from the response.
                    long areacount = 0;
                    try {
                        areacount = LocationeHelper.getHelper().getOrmAreaDao().queryBuilder().where().eq("cid", ormArea.getCid()).countOf();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    if (doListener != null) {
                        doListener.onEnd(areacount > 0);
                    }
                }
            });
        }
    }

    /**
     * Writes areas for cid only if none are stored yet, so a repeated response cannot add a second
     * set. Each area item is inserted, then its optional _children array is stored as OrmChildren
     * linked to that area and the given city; an SQL error on one insert is printed and the loop
     * goes on.
     */
    public static void saveArea(JSONArray response, String cid, OrmCity ormCity) {
        long areacount = 0;
        try {
            areacount = LocationeHelper.getHelper().getOrmAreaDao().queryBuilder().where().eq("cid", cid).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (areacount > 0) {
            return;
        }
        for (int i = 0; i < response.length(); i++) {
            JSONObject jsonItem = response.optJSONObject(i);
            OrmArea area = OrmArea.parshJson(jsonItem, cid);
            try {
                LocationeHelper.getHelper().getOrmAreaDao().createIfNotExists(area);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            JSONArray children = jsonItem.optJSONArray("_children");
            if (children != null) {
                for (int j = 0; j < children.length(); j++) {
                    JSONObject child = children.optJSONObject(j);
                    OrmChildren ormChildren = OrmChildren.parshJson(child, area, ormCity);
                    try {
                        LocationeHelper.getHelper().getOrmChildrenDao().createIfNotExists(ormChildren);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }


    /**
     * Parses a JSON array of city objects. A string that does not parse as an array, including an
     * empty one, yields an empty list, and an error partway through returns the cities parsed
     * before it.
     */
    public static List<OrmCity> parseJsonCityArray(String jsonArrayString, boolean withPinyin) {
        List<OrmCity> items = new ArrayList<OrmCity>();
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            if (jsonArray != null) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject cur = jsonArray.getJSONObject(i);
                    OrmCity city = OrmCity.parseJsonCity(cur, withPinyin);
                    items.add(city);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * 根据地区获取小区
     */
    public static boolean getCommunityFromChildren(final OrmChildren ormChildren, final DoListener doListener) {
        // Returns false when communities for this pid_name are already stored, after calling
        // doListener.onEnd(true) synchronously, and returns true when a request was issued and the
        // listener will be called later. doListener is called with no null check, so it must be
        // non-null.
        boolean result = true;
        long commuCount = 0;
        try {
            commuCount = LocationeHelper.getHelper().getOrmCommunityDao().queryBuilder().where().eq("pid_name", ormChildren.getPid_name()).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (commuCount > 0) {
            doListener.onEnd(true);
            result = false;
        } else {
            String url = "https://api.market.example/locations/community/" + ormChildren.getPid_name();
            MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // Only the items array of an object body is stored; if that array is missing
                    // nothing is stored, yet onSuccess is still reported.
                    JSONArray children = response.optJSONArray("items");
                    if (children != null) {
                        for (int j = 0; j < children.length(); j++) {
                            JSONObject child = children.optJSONObject(j);
                            OrmCommunity ormCommunity = OrmCommunity.parseJson(child);
                            try {
                                LocationeHelper.getHelper().getOrmCommunityDao().createIfNotExists(ormCommunity);

                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    doListener.onSuccess();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.e("onFailure", "onFailure");
                    // Failure is passed to the listener with no retry, unlike the area fetch.
                    doListener.onFailed();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    long communityCount = 0;
                    try {
                        communityCount = LocationeHelper.getHelper().getOrmCommunityDao().queryBuilder().where().eq("pid_name", ormChildren.getPid_name()).countOf();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // After onSuccess or onFailed, onEnd reports whether rows for this pid_name
                    // now exist, counted from the table.
                    doListener.onEnd(communityCount > 0);
                }
            });
        }
        return result;
    }


}
