/*
 * Parses one item from a JSON string and writes it back with toString using the same keys, so an
 * item can be kept as text and rebuilt. getItemForIndex and getDisplayInfo return the full name
 * and the nick name under the accessor names used for indexing and display.
 */
package com.ixberia.client.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desction:分类、排序等列表项(id, 全称, 显示名)
 */
public class CommonItem {
    /** ID */
    public static final String ID = "id";
    private int id;

    /** 全称(排序的en_name, 分类的cid) */
    public static final String FULL_NAME = "full_name";
    private String fullName;

    /** 显示名称(ch_name) */
    public static final String NICK_NAME = "nick_name";
    private String nickName;

    /**
     * 由json字符串解析, 空字符串返回null
     */
    public static CommonItem getCommonItem(String json) {
        // Only null or "" return null. A string that is not valid JSON still returns an item, with
        // id 0 and both names null, because the exception is thrown before any setter runs.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        CommonItem commonItem = new CommonItem();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Missing keys give 0 for the id and "" for the names.
            commonItem.setId(jsonObject.optInt(ID));
            commonItem.setFullName(jsonObject.optString(FULL_NAME, ""));
            commonItem.setNickName(jsonObject.optString(NICK_NAME, ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return commonItem;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * The sort type's en_name (e.g. "ctime") goes into the feed URL.
     */
    public String getItemForIndex() {
        return fullName;
    }

    public String getDisplayInfo() {
        return nickName;
    }

    @Override
    public String toString() {
        // Writes every key getCommonItem reads, so this output can be parsed back with it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID, id);
            // org.json drops a key whose value is null, so a null name is left out and reads back
            // as "".
            jsonObject.put(FULL_NAME, fullName);
            jsonObject.put(NICK_NAME, nickName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
