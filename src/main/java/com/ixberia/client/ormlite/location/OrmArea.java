/*
 * Maps one row of the OrmArea table and converts it to and from JSON. getOrmArea rebuilds an area,
 * id included, from a JSON string with the same keys that toString writes. parshJson builds a new
 * area from a JSON object and leaves the id for the database to generate. In parshJson a
 * caller-supplied cid takes precedence over the one in the object.
 */
package com.ixberia.client.ormlite.location;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desction:地标数据表
 */
@DatabaseTable(tableName = OrmArea.TABLENAME)
public class OrmArea{
    /** tablename */
    public static final String TABLENAME = "OrmArea";
    /**
     * 主键ID
     */
    public static final String ID = "id";
    /**
     * Generated by the database on insert; objects built by parshJson keep the default 0 until
     * then.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    /**
     * 区域AID
     */
    public static final String AID = "aid";
    @DatabaseField(columnName = AID)
    private String aid;

    /** 上级ID */
    public static final String PID = "pid";
    @DatabaseField(columnName = PID)
    private String pid;

    /** 拼音 */
    public static final String PINYIN = "pinyin";
    @DatabaseField(columnName = PINYIN)
    private String pinyin;

    /** 名称 */
    public static final String NAME = "name";
    @DatabaseField(columnName = NAME)
    private String name;

    /** 城市CID */
    public static final String CID = "cid";
    @DatabaseField(columnName = CID)
    private String cid;

    /** 拼音(pinyin_a) */
    public static final String PINYIN_A = "pinyin_a";
    @DatabaseField(columnName = PINYIN_A)
    private String pinyin_a;

    /**
     * 由json字符串解析, 空字符串返回null
     */
    public static OrmArea getOrmArea(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        OrmArea ormArea = new OrmArea();
        // If the string is not valid JSON, the exception is printed and an OrmArea with id 0 and
        // null string fields is returned rather than null.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            // optInt yields 0 when the key is missing or not numeric.
            ormArea.setId(jsonObject.optInt(ID));
            ormArea.setAid(jsonObject.optString(AID, ""));
            ormArea.setPinyin(jsonObject.optString(PINYIN, ""));
            ormArea.setName(jsonObject.optString(NAME, ""));
            ormArea.setPid(jsonObject.optString(PID, ""));
            ormArea.setCid(jsonObject.optString(CID, ""));
            ormArea.setPinyin_a(jsonObject.optString(PINYIN_A, ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ormArea;
    }

    public static OrmArea parshJson(JSONObject object, String cid){
        // The id is left unset so the database generates it when this object is inserted.
        OrmArea ormArea = new OrmArea();
        ormArea.setAid(object.optString(AID, ""));
        ormArea.setPid(object.optString(PID, ""));
        ormArea.setPinyin(object.optString(PINYIN, ""));
        ormArea.setName(object.optString(NAME, ""));
        ormArea.setPinyin_a(object.optString(PINYIN_A, ""));
        // For example, with cid "12" the area gets "12" whatever the object holds; with null or ""
        // it takes the object's cid, and optString without a default gives "" when that key is
        // missing.
        if(TextUtils.isEmpty(cid)){
            ormArea.setCid(object.optString(CID));
        } else {
            ormArea.setCid(cid);
        }
        return ormArea;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getPinyin_a() {
        return pinyin_a;
    }

    public void setPinyin_a(String pinyin_a) {
        this.pinyin_a = pinyin_a;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    @Override
    public String toString() {
        // The keys equal the column names, so getOrmArea can read this output back; a null field
        // is left out of the JSON because putting null removes the key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(AID, aid);
            jsonObject.put(ID, id);
            jsonObject.put(PID, pid);
            jsonObject.put(PINYIN, pinyin);
            jsonObject.put(NAME, name);
            jsonObject.put(CID, cid);
            jsonObject.put(PINYIN_A, pinyin_a);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
