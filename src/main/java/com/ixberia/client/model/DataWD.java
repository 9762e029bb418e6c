/*
 * Keeps three kinds of data in a private SharedPreferences file: the categories, the sort types,
 * and a selected CommonItem per numbered cell. Reads prefer the copy saved by refresh and fall
 * back to a bundled asset when none is saved, so the lists work before the first download. refresh
 * fires two independent requests whose failures are ignored, and each success overwrites the
 * stored JSON text that later reads parse into CommonItem lists.
 */
package com.ixberia.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixberia.client.base.App;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataWD {
    /**
     * Name of the preferences file that every method here opens.
     */
    protected static final String DATA_KEY = "DataWD";
    /**
     * Prefix for per-cell selections; cellId is appended, so cell 2 uses the key current2.
     */
    protected static final String DATA_CURRENT = "current";
    protected static final String CATEGORYS = "categorys";
    protected static final String SORTTYPES = "sorttypes";

    /**
     * Stores the item's toString form, which getCurrentData turns back into an item with
     * CommonItem.getCommonItem; apply writes to disk asynchronously but updates the in-memory copy
     * at once, so an immediate read sees the new value.
     */
    public static void saveCurrentData(CommonItem commonItem, int cellId) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DATA_CURRENT + cellId, commonItem.toString());
        editor.apply();
    }

    public static CommonItem getCurrentData(int cellId) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(DATA_KEY, Context.MODE_PRIVATE);
        String data = sharedPreferences.getString(DATA_CURRENT + cellId, "");
        if (cellId == 2 && TextUtils.isEmpty(data)) {
            // nothing saved for cell 2: default to the "ctime" sort type
            List<CommonItem> sorttypes = DataWD.getSeqList();
            // index stays 0 when no sort type is named ctime, so the first sort type becomes the
            // fallback; getSeqList is read a second time for the returned value.
            int index = 0;
            for (int i = 0; i < sorttypes.size(); i++) {
                if (sorttypes.get(i).getFullName().equals("ctime")) {
                    index = i;
                    break;
                }
            }
            return getSeqList().get(index);
        }
        // Any other cell returns null when nothing is saved for it.
        return TextUtils.isEmpty(data) ? null : CommonItem.getCommonItem(data);

    }


    /**
     * The two requests are independent and may complete in either order; a failure leaves the
     * previously saved data or the asset data in use.
     */
    public static void refresh() {
        String url = "https://api.market.example/categorys";
        MRadarRestClient.get(url, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Saved as raw text without checking it; if it is not a JSON object, getCategorys
                // later returns an empty list rather than falling back to the asset, because the
                // stored string is not empty.
                saveCategorys(responseString);
            }
        });

        String url_sort = "https://api.market.example/sorttypes";
        MRadarRestClient.get(url_sort, null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only an array body is saved for sort types; an object body is ignored.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                saveSorttypes(response.toString());
            }
        });
    }


    /**
     * A saved value wins over the paixu.json asset; if the chosen text does not parse as a JSON
     * array, the list is empty.
     */
    public static List<CommonItem> getSeqList() {
        List<CommonItem> sorttypes = new ArrayList<CommonItem>();
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(DATA_KEY, Context.MODE_PRIVATE);
        String jsonArrayString = sharedPreferences.getString(SORTTYPES, "");
        if (TextUtils.isEmpty(jsonArrayString)) {
            try {
                InputStream is_paixu = App.getInstance().getAssets().open("paixu.json");
                jsonArrayString = Utils.InputStreamTOString(is_paixu);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            JSONArray items = new JSONArray(jsonArrayString);
            sorttypes.addAll(parseJsonSortTypes(items));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sorttypes;
    }

    public static List<CommonItem> getCategorys() {
        List<CommonItem> categorys = new ArrayList<CommonItem>();
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(DATA_KEY, Context.MODE_PRIVATE);
        String jsonStr = sharedPreferences.getString(CATEGORYS, "");
        if (TextUtils.isEmpty(jsonStr)) {
            try {
                InputStream is_categorys = App.getInstance().getAssets().open("categorys.json");
                jsonStr = Utils.InputStreamTOString(is_categorys);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Categories are expected as an object holding an items array, unlike sort types,
            // which are stored as a bare array.
            JSONObject jsonObject = new JSONObject(jsonStr);
            categorys = parseJsonCategorys(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categorys;

    }


    protected static void saveCategorys(String jsonStr) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CATEGORYS, jsonStr);
        editor.apply();
    }

    protected static void saveSorttypes(String jsonStr) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SORTTYPES, jsonStr);
        editor.apply();
    }


    /**
     * optInt on the en_name string gives 0 unless that text is numeric, so for a name such as
     * ctime the id is 0 and fullName holds ctime, the value getCurrentData searches for.
     */
    protected static List<CommonItem> parseJsonSortTypes(JSONArray items) {
        List<CommonItem> sorttypes = new ArrayList<CommonItem>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject cur = items.optJSONObject(i);
            CommonItem sortItem = new CommonItem();
            sortItem.setId(cur.optInt("en_name", 0));
            sortItem.setFullName(cur.optString("en_name", ""));
            sortItem.setNickName(cur.optString("ch_name", ""));
            sorttypes.add(sortItem);
        }
        return sorttypes;
    }

    protected static List<CommonItem> parseJsonCategorys(JSONObject js) {
        List<CommonItem> categorys = new ArrayList<CommonItem>();
        // A body without an items key yields an empty list.
        JSONArray items = js.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject cur = items.optJSONObject(i);
                CommonItem sortItem = new CommonItem();
                // The cid feeds both fields, so cid 12 gives id 12 and fullName 12 as text.
                sortItem.setId(cur.optInt("cid", 0));
                sortItem.setFullName(cur.optString("cid", ""));
                sortItem.setNickName(cur.optString("ch_name", ""));
                categorys.add(sortItem);
            }
        }
        return categorys;
    }
}
