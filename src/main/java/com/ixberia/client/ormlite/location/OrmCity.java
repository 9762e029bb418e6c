/*
 * Maps one row of the OrmCity table and feeds it to list views through ContactItemInterface,
 * indexed by pinyin and shown by name. getOrmCity reads a JSON string for cid, name, jiancheng and
 * pinyin only. parseJsonCity reads a JSON object for every field but the id and can blank the
 * pinyin. toString writes id, cid, name, pinyin and jiancheng, so a round trip through getOrmCity
 * loses id, first_word and hot_rank_id.
 */
package com.ixberia.client.ormlite.location;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixberia.client.ui.view.ContactItemInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desction:城市数据表
 */
@DatabaseTable(tableName = OrmCity.TABLENAME)
public class OrmCity implements ContactItemInterface {
    /** tablename */
    public static final String TABLENAME = "OrmCity";
    /**
     * 主键ID
     */
    public static final String ID = "id";
    /**
     * Generated by the database on insert; neither parser sets it.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    /**
     * 城市CID
     */
    public static final String CID = "cid";
    @DatabaseField(columnName = CID)
    private String cid;

    /**
     * 城市名称
     */
    public static final String NAME = "name";
    @DatabaseField(columnName = NAME)
    private String name;

    /**
     * 排序ID
     */
    public static final String HOT_RANK_ID = "hot_rank_id";
    /**
     * Kept as a string; parseJsonCity stores "0" when the key is missing.
     */
    @DatabaseField(columnName = HOT_RANK_ID)
    private String hot_rank_id;

    /**
     * 拼音
     */
    public static final String PINYIN = "pinyin";
    @DatabaseField(columnName = PINYIN)
    private String pinyin;

    /**
     * 首字
     */
    public static final String FIRST_WORD = "first_word";
    @DatabaseField(columnName = FIRST_WORD)
    private String first_word;

    /** 城市简称 */
    public static final String JIANCHENG = "jiancheng";
    /**
     * Read by OrmChildren.parshJson as the last part of pid_name.
     */
    @DatabaseField(columnName = JIANCHENG)
    private String jiancheng;

    /**
     * 由json字符串解析, 空字符串返回null
     */
    public static OrmCity getOrmCity(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        OrmCity ormCity = new OrmCity();
        // Invalid JSON is printed and an OrmCity with null fields is returned rather than null.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            // A missing cid becomes "-1" here but "" in parseJsonCity, so a check for an absent
            // city has to match the parser that built the object.
            ormCity.setCid(jsonObject.optString(CID, "-1"));
            ormCity.setName(jsonObject.optString(NAME, ""));
            ormCity.setJiancheng(jsonObject.optString(JIANCHENG, ""));
            ormCity.setPinyin(jsonObject.optString(PINYIN, ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ormCity;
    }

    public static OrmCity parseJsonCity(JSONObject object, boolean withPinyin){
        OrmCity city = new OrmCity();
        city.setName(object.optString(NAME, ""));
        // Fields missing from the object default to "", except hot_rank_id.
        String cid = object.optString(CID, "");
        city.setCid(cid);
        city.setJiancheng(object.optString(JIANCHENG, ""));
        city.setFirst_word(object.optString(FIRST_WORD, ""));
        city.setHot_rank_id(object.optString(HOT_RANK_ID, "0"));
        // Without withPinyin, pinyin is set to "", so getItemForIndex returns "" for such a city.
        if(withPinyin){
            city.setPinyin(object.optString(PINYIN, ""));
        } else {
            city.setPinyin("");
        }
        return city;
    }

    @Override
    public String getItemForIndex() {
        return pinyin;
    }

    @Override
    public String getDisplayInfo() {
        return name;
    }

    /**
     * Satisfies ContactItemInterface with the city's cid, whereas OrmChildren returns its aid from
     * the same method.
     */
    @Override
    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHot_rank_id() {
        return hot_rank_id;
    }

    public void setHot_rank_id(String hot_rank_id) {
        this.hot_rank_id = hot_rank_id;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getFirst_word() {
        return first_word;
    }

    public void setFirst_word(String first_word) {
        this.first_word = first_word;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJiancheng() {
        return jiancheng;
    }

    public void setJiancheng(String jiancheng) {
        this.jiancheng = jiancheng;
    }

    @Override
    public String toString() {
        // first_word and hot_rank_id are not written, and a null field is left out because putting
        // null removes the key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID, id);
            jsonObject.put(CID, cid);
            jsonObject.put(NAME, name);
            jsonObject.put(PINYIN, pinyin);
            jsonObject.put(JIANCHENG, jiancheng);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
