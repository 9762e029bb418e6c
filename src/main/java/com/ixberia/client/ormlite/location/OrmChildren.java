/*
 * Maps one row of the OrmChildren table, a place below an area, and serves it to list views
 * through ContactItemInterface. parshJson builds an entry from a JSON object plus its parent area
 * and optional city. It copies the area's aid and composes pid_name from the entry's pinyin_a, the
 * area's pinyin_a and the city's jiancheng. getOrmChildren and toString convert the whole row, id
 * included, to and from a JSON string keyed by column name.
 */
package com.ixberia.client.ormlite.location;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixberia.client.ui.view.ContactItemInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desction:下级区域数据表
 */
@DatabaseTable(tableName = OrmChildren.TABLENAME)
public class OrmChildren implements ContactItemInterface {
    /** tablename */
    public static final String TABLENAME = "OrmChildren";
    /**
     * 主键ID
     */
    public static final String ID = "id";
    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    /** AID */
    public static final String AID = "aid";
    @DatabaseField(columnName = AID)
    private String aid;

    /** 拼音 */
    public static final String PINYIN = "pinyin";
    @DatabaseField(columnName = PINYIN)
    private String pinyin;

    /** 拼音(pinyin_a) */
    public static final String PINYIN_A = "pinyin_a";
    @DatabaseField(columnName = PINYIN_A)
    private String pinyin_a;

    /** 上级ID */
    public static final String PID = "pid";
    @DatabaseField(columnName = PID)
    private String pid;

    /** 名称 */
    public static final String NAME = "name";
    @DatabaseField(columnName = NAME)
    private String name;

    /** 所属区域AID */
    public static final String AREA_AID = "area_aid";
    /**
     * Filled from the parent area's aid in parshJson, linking the entry to its OrmArea row.
     */
    @DatabaseField(columnName = AREA_AID)
    private String area_aid;

    /** 自身、区域、城市简称组合而成的名称 */
    public static final String PID_NAME = "pid_name";
    @DatabaseField(columnName = PID_NAME)
    private String pid_name;

    /**
     * area must not be null because its aid and pinyin_a are read, while city may be null; the id
     * is left for the database to generate.
     */
    public static OrmChildren parshJson(JSONObject object, OrmArea area, OrmCity city){
        OrmChildren ormChildren = new OrmChildren();
        ormChildren.setAid(object.optString(AID, ""));
        ormChildren.setPinyin(object.optString(PINYIN, ""));
        ormChildren.setPid(object.optString(PID, ""));
        ormChildren.setName(object.optString(NAME, ""));
        ormChildren.setPinyin_a(object.optString(PINYIN_A, ""));
        ormChildren.setArea_aid(area.getAid());
        // For example, own pinyin_a "x", area pinyin_a "y" and city jiancheng "z" give "x_y_z";
        // with no city the result is "x_y_", and a null part appears as the text null.
        ormChildren.setPid_name(ormChildren.getPinyin_a() + "_" + area.getPinyin_a() +
                "_" + (city == null ? "" : city.getJiancheng()));
        return ormChildren;
    }

    /**
     * 由json字符串解析, 空字符串返回null
     */
    public static OrmChildren getOrmChildren(String json) {
        // Unlike parshJson, these optString calls pass no default, which in Android's org.json
        // still gives "" for a missing key.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        OrmChildren ormChildren = new OrmChildren();
        // Invalid JSON is printed and an object with id 0 and null fields is returned rather than
        // null.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            ormChildren.setId(jsonObject.optInt(ID));
            ormChildren.setPid(jsonObject.optString(PID));
            ormChildren.setPinyin(jsonObject.optString(PINYIN));
            ormChildren.setPinyin_a(jsonObject.optString(PINYIN_A));
            ormChildren.setName(jsonObject.optString(NAME));
            ormChildren.setPid_name(jsonObject.optString(PID_NAME));
            ormChildren.setAid(jsonObject.optString(AID));
            ormChildren.setArea_aid(jsonObject.optString(AREA_AID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ormChildren;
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

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArea_aid() {
        return area_aid;
    }

    public void setArea_aid(String area_aid) {
        this.area_aid = area_aid;
    }

    public String getPid_name() {
        return pid_name;
    }

    public void setPid_name(String pid_name) {
        this.pid_name = pid_name;
    }

    /**
     * The list index is taken from pinyin, not pinyin_a, while getDisplayInfo shows name.
     */
    @Override
    public String getItemForIndex() {
        return pinyin;
    }

    @Override
    public String getDisplayInfo() {
        return name;
    }

    /**
     * Returns aid, so list code that reads a cid from an item gets this entry's own aid rather
     * than a city id.
     */
    @Override
    public String getCid() {
        return aid;
    }

    @Override
    public String toString() {
        // Keys match those read by getOrmChildren; null fields are omitted because putting null
        // removes the key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID, id);
            jsonObject.put(AID, aid);
            jsonObject.put(PINYIN, pinyin);
            jsonObject.put(PINYIN_A, pinyin_a);
            jsonObject.put(NAME, name);
            jsonObject.put(PID, pid);
            jsonObject.put(AREA_AID, area_aid);
            jsonObject.put(PID_NAME, pid_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
