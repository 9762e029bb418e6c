/*
 * Builds comments from server JSON. parseJson walks the "items" array, and build copies each
 * object's fields into a new instance, converting post_time through Utils.getTime. Fields are set
 * directly and only getters are public, so instances come from build or from ORMLite reading rows.
 */
package com.ixberia.client.ormlite.market;

import com.ixberia.client.utils.Utils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 留言: one comment on a post, as the server's messageboards replies send it.
 */
@DatabaseTable(tableName = OrmComment.TABLE_NAME)
public class OrmComment {

    public final static String TABLE_NAME = "OrmComment";

    public static final String ID = "id";
    public static final String POSTS_ID = "posts_id";
    public static final String CONTENT = "content";
    public static final String OBJ_ID = "obj_id";
    public static final String OBJ_NAME = "obj_name";
    public static final String OBJ_ICON = "obj_icon";
    public static final String POST_TIME = "post_time";

    /**
     * The server's id string is the primary key, so storing the same comment again addresses the
     * same row.
     */
    @DatabaseField(columnName = ID, id = true)
    private String id;
    @DatabaseField(columnName = POSTS_ID)
    private String posts_id;
    @DatabaseField(columnName = CONTENT)
    private String content;
    /** uid of the commenter */
    @DatabaseField(columnName = OBJ_ID)
    private String obj_id;
    @DatabaseField(columnName = OBJ_NAME)
    private String obj_name;
    @DatabaseField(columnName = OBJ_ICON)
    private String obj_icon;
    /** milliseconds; the server sends unix seconds */
    @DatabaseField(columnName = POST_TIME)
    private long post_time;

    /**
     * The comments of a page's "items"; a missing array gives an empty list.
     */
    public static List<OrmComment> parseJson(JSONObject jsonObject) {
        List<OrmComment> list = new ArrayList<>();
        // optJSONArray returns null when the key is missing or is not an array; both cases end in
        // an empty list.
        JSONArray items = jsonObject.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                list.add(build(items.optJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Public, so a single comment object can be converted without an "items" wrapper.
     */
    public static OrmComment build(JSONObject js) {
        OrmComment ormComment = new OrmComment();
        // optString gives "" for a missing key, so absent text fields are empty rather than null.
        ormComment.id = js.optString(ID);
        ormComment.posts_id = js.optString(POSTS_ID);
        ormComment.content = js.optString(CONTENT);
        ormComment.obj_id = js.optString(OBJ_ID);
        ormComment.obj_name = js.optString(OBJ_NAME);
        ormComment.obj_icon = js.optString(OBJ_ICON);
        // The raw string goes to Utils.getTime; a missing time arrives there as "".
        ormComment.post_time = Utils.getTime(js.optString(POST_TIME));
        return ormComment;
    }

    public String getPosts_id() {
        return posts_id;
    }

    public String getContent() {
        return content;
    }

    public String getObj_id() {
        return obj_id;
    }

    public String getObj_name() {
        return obj_name;
    }

    public String getObj_icon() {
        return obj_icon;
    }

    public long getPost_time() {
        return post_time;
    }
}
