/*
 * Maps a community row for ORMLite. It can be parsed from a JSONObject (parseJson) or from a JSON
 * string (getOrmCommunity); both read the same three keys with the same defaults. toString writes
 * those keys back, so a community kept as a string can be rebuilt.
 */
package com.ixberia.client.ormlite.location;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desction:小区数据表
 */
@DatabaseTable(tableName = OrmCommunity.TABLENAME)
public class OrmCommunity {
    /** tablename */
    public static final String TABLENAME = "OrmCommunity";
    /**
     * 小区ID, 服务器给出
     */
    public static final String ID = "id";
    /**
     * The server's id is kept as the key, not generated: the saved community is matched to the
     * stored rows by id, and getRegistRarea sends it to the server.
     */
    @DatabaseField(id = true, columnName = ID)
    private int id;

    /** 名称 */
    public static final String NAME = "name";
    @DatabaseField(columnName = NAME)
    private String name;

    /** 所属下级区域的pid_name */
    public static final String PID_NAME = "pid_name";
    @DatabaseField(columnName = PID_NAME)
    private String pid_name;

    /**
     * Nothing is caught here because optInt and optString do not throw; missing keys give id 0 and
     * empty names.
     */
    public static OrmCommunity parseJson(JSONObject object) {
        OrmCommunity ormCommunity = new OrmCommunity();
        ormCommunity.setId(object.optInt(ID, 0));
        ormCommunity.setName(object.optString(NAME, ""));
        ormCommunity.setPid_name(object.optString(PID_NAME, ""));
        return ormCommunity;
    }

    /**
     * 由json字符串解析, 空字符串返回null
     */
    public static OrmCommunity getOrmCommunity(String json) {
        // Only null or "" return null. Malformed JSON returns a community with id 0 and a null
        // name and pid_name, because parsing fails before the setters run.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        OrmCommunity ormCommunity = new OrmCommunity();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            ormCommunity.setId(jsonObject.optInt(ID));
            ormCommunity.setName(jsonObject.optString(NAME, ""));
            ormCommunity.setPid_name(jsonObject.optString(PID_NAME, ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ormCommunity;
    }

    /**
     * A community parsed without an id gets 0, so every such community has the same key.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid_name() {
        return pid_name;
    }

    public void setPid_name(String pid_name) {
        this.pid_name = pid_name;
    }

    @Override
    public String toString() {
        // Writes every key getOrmCommunity reads, so this output can be parsed back with it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID, id);
            // org.json omits a null name or pid_name, so it parses back as "", not null.
            jsonObject.put(NAME, name);
            jsonObject.put(PID_NAME, pid_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
