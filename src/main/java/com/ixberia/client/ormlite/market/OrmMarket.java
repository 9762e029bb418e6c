/*
 * Turns marketplace post JSON from the server into ORMLite rows, remembers paging state, and packs
 * a post into a Parcel. parseJson walks either an "items" array of groups or a top-level
 * "posts_entity" array and hands each post object to build. When at least one post came back, it
 * calls saveHref to store the page counts and the next link. getNextHref and isNoMore read that
 * stored state back, so they reflect only the last page parsed for that subclass. Paging keys
 * share one preferences file and are prefixed with the concrete subclass's simple name, so each
 * subclass pages on its own.
 */
package com.ixberia.client.ormlite.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.ixberia.client.base.App;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.ormlite.location.OrmCity;
import com.ixberia.client.ormlite.location.OrmCommunity;
import com.ixberia.client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrmMarket implements Parcelable {

    public static final String POST_ID = "post_id";
    public static final String RECORDURL = "recordurl";
    public static final String DURATION = "duration";
    public static final String PHONE = "phone";
    public static final String MONEY = "money";
    public static final String TIME = "time";
    public static final String OBJ_NAME = "obj_name";
    public static final String OBJ_UID = "obj_uid";
    public static final String OBJ_ICON = "obj_icon";
    public static final String CITY = "city";
    public static final String VILLAGE = "village";
    public static final String CONTENT = "content";
    public static final String TITLE = "title";
    public static final String IMGS = "list_imgs";
    public static final String FAV = "fav";
    public static final String CITY_INFO = "cityinfo";
    public static final String AREA_INFO = "areainfo";
    public static final String CHILDREN_INFO = "childreninfo";
    public static final String COMMONTIFY_INFO = "commontifyinfo";
    public static final String CATEGORY_CID = "category_cid";
    public static final String CATEGORY_NAME = "category_name";
    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later value into the wrong field.
     */
    public static final Parcelable.Creator<OrmMarket> CREATOR =
            new Parcelable.Creator<OrmMarket>() {
                public OrmMarket[] newArray(int size) {
                    return new OrmMarket[size];
                }

                public OrmMarket createFromParcel(Parcel parcel) {
                    OrmMarket ormMarket = new OrmMarket();
                    ormMarket.setPost_id(parcel.readString());
                    ormMarket.setContent(parcel.readString());
                    ormMarket.setList_imgs(parcel.readString());
                    ormMarket.setVillage(parcel.readString());
                    ormMarket.setCity(parcel.readString());
                    ormMarket.setObj_name(parcel.readString());
                    ormMarket.setObj_uid(parcel.readString());
                    ormMarket.setObj_icon(parcel.readString());
                    ormMarket.setMoney(parcel.readString());
                    ormMarket.setTime(parcel.readLong());
                    ormMarket.setRecordUrl(parcel.readString());
                    ormMarket.setDuration(parcel.readString());
                    ormMarket.setPhone(parcel.readString());
                    ormMarket.setTitle(parcel.readString());
                    // Reverses the writer's encoding: writeToParcel stores true as 0, so reading 0
                    // yields true and the value survives a round trip.
                    ormMarket.setFav(parcel.readInt() == 0);
                    ormMarket.setCity_info(parcel.readString());
                    ormMarket.setArea_info(parcel.readString());
                    ormMarket.setChildren_info(parcel.readString());
                    ormMarket.setCommontify_info(parcel.readString());
                    ormMarket.setCategory_cid(parcel.readInt());
                    ormMarket.setCategory_name(parcel.readString());
                    return ormMarket;
                }
            };
    /**
     * Primary key; build fills it from the server's posts_id, or from the current time in
     * milliseconds when that is missing.
     */
    @DatabaseField(columnName = POST_ID, id = true)
    private String post_id;
    @DatabaseField(columnName = CONTENT)
    private String content;
    /**
     * Holds a JSON array string of image paths built in build; stays null when the post had no
     * product_profile.
     */
    @DatabaseField(columnName = IMGS, dataType = DataType.SERIALIZABLE)
    private String list_imgs;
    @DatabaseField(columnName = VILLAGE)
    private String village;
    @DatabaseField(columnName = CITY)
    private String city;
    @DatabaseField(columnName = OBJ_NAME)
    private String obj_name;
    @DatabaseField(columnName = OBJ_UID)
    private String obj_uid;
    @DatabaseField(columnName = OBJ_ICON)
    private String obj_icon;
    @DatabaseField(columnName = MONEY)
    private String money;
    /**
     * Filled by build from product_profile's ctime through Utils.getTime; stays 0 when there is no
     * product_profile.
     */
    @DatabaseField(columnName = TIME)
    private long time;
    @DatabaseField(columnName = RECORDURL)
    private String recordUrl;
    @DatabaseField(columnName = DURATION)
    private String duration;
    @DatabaseField(columnName = PHONE)
    private String phone;
    @DatabaseField(columnName = TITLE)
    private String title;
    @DatabaseField(columnName = FAV)
    private boolean fav;

    /**
     * These four hold the toString form of the parsed location objects, or "" when that part of
     * area_info was absent.
     */
    @DatabaseField(columnName = CITY_INFO)
    private String city_info;
    @DatabaseField(columnName = AREA_INFO)
    private String area_info;
    @DatabaseField(columnName = CHILDREN_INFO)
    private String children_info;
    @DatabaseField(columnName = COMMONTIFY_INFO)
    private String commontify_info;
    /**
     * Defaults to 0 when the post has no category_1 or that object lacks a cid.
     */
    @DatabaseField(columnName = CATEGORY_CID)
    private int category_cid;
    @DatabaseField(columnName = CATEGORY_NAME)
    private String category_name;

    /**
     * Returns the same shared CREATOR instance as the field.
     */
    public static Parcelable.Creator<OrmMarket> getCreator() {
        return CREATOR;
    }

    /**
     * Parses the list_imgs JSON string. When the string is null (a post without a product
     * profile) or not a JSON array, an empty list is returned.
     */
    public static List<String> getImageUrl(String list_imgs) {
        List<String> imgs = new ArrayList<String>();
        if (list_imgs == null) {
            return imgs;
        }
        try {
            JSONArray mImgsArray = new JSONArray(list_imgs);
            for (int i = 0; i < mImgsArray.length(); i++) {
                imgs.add(mImgsArray.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imgs;
    }

    /**
     * Reads the "<SimpleName>_currentPage", "_totalPage" and "_nextHref" keys that saveHref wrote.
     * Both page counts default to 0, so before any save the method returns "".
     */
    public static <T extends OrmMarket> String getNextHref(Class<T> clazz) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(
                OrmMarket.class.getSimpleName() + "_info",
                Context.MODE_PRIVATE);
        int currentPage = sharedPreferences.getInt(clazz.getSimpleName() + "_currentPage", 0);
        int totalPage = sharedPreferences.getInt(clazz.getSimpleName() + "_totalPage", 0);
        // Example: currentPage 3 and totalPage 3 gives "", and currentPage 2 and totalPage 5 gives
        // the stored href. The stored href itself may also be "".
        if (totalPage <= currentPage) {
            return "";
        } else {
            return sharedPreferences.getString(clazz.getSimpleName() + "_nextHref", "");
        }
    }

    /**
     * True once the last page is reached or no next link is stored. Because getNextHref already
     * returns "" when totalPage <= currentPage, the href check covers both cases.
     */
    public static <T extends OrmMarket> boolean isNoMore(Class<T> clazz) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(
                OrmMarket.class.getSimpleName() + "_info",
                Context.MODE_PRIVATE);
        int currentPage = sharedPreferences.getInt(clazz.getSimpleName() + "_currentPage", 0);
        int totalPage = sharedPreferences.getInt(clazz.getSimpleName() + "_totalPage", 0);
        if (totalPage <= currentPage || TextUtils.isEmpty(getNextHref(clazz))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes only the parts the response contains. A response without _meta leaves the old page
     * counts, and one without _links.next leaves the old href in place.
     */
    protected static <T extends OrmMarket> void saveHref(JSONObject array, Class<T> clazz) {
        SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences(
                OrmMarket.class.getSimpleName() + "_info",
                Context.MODE_PRIVATE);
        JSONObject _meta = array.optJSONObject("_meta");
        SharedPreferences.Editor edit = sharedPreferences.edit();

        if (_meta != null) {
            int pageCount = _meta.optInt("pageCount", 0);
            int currentPage = _meta.optInt("currentPage", 0);
            edit.putInt(clazz.getSimpleName() + "_totalPage", pageCount);
            edit.putInt(clazz.getSimpleName() + "_currentPage", currentPage);
        }
        JSONObject _links = array.optJSONObject("_links");
        if (_links != null) {
            JSONObject next = _links.optJSONObject("next");
            if (next != null) {
                String href = next.optString("href");
                edit.putString(clazz.getSimpleName() + "_nextHref", href);
            }
        }
        // apply commits asynchronously, yet reads from the same SharedPreferences object in this
        // process see the new values right away.
        edit.apply();
    }

    /**
     * Accepts two shapes: {"items":[{"posts_entity":[...]},...]}, where posts from every group are
     * flattened into one list in order, or {"posts_entity":[...]} at the top level. "items" wins
     * when both are present.
     */
    public static <T extends OrmMarket> List<T> parseJson(JSONObject arrayLocation,
            Class<T> clazz) {

        List<T> homeUpdateList = new ArrayList<T>();
        JSONArray items = arrayLocation.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {

                JSONObject jsonObject = items.optJSONObject(i);
                JSONArray posts_entity = jsonObject.optJSONArray("posts_entity");
                if (posts_entity != null) {
                    for (int j = 0; j < posts_entity.length(); j++) {
                        JSONObject postJsonObject = posts_entity.optJSONObject(j);
                        homeUpdateList.add(build(postJsonObject, clazz));
                    }
                }
            }
        } else {
            JSONArray posts_entity = arrayLocation.optJSONArray("posts_entity");
            if (posts_entity != null) {
                for (int j = 0; j < posts_entity.length(); j++) {
                    JSONObject postJsonObject = posts_entity.optJSONObject(j);
                    homeUpdateList.add(build(postJsonObject, clazz));
                }
            }
        }

        // Paging state is saved only when at least one post was parsed, so an empty response
        // leaves the previous page counts and href untouched.
        if (homeUpdateList.size() > 0) {
            saveHref(arrayLocation, clazz);
        }

        return homeUpdateList;
    }

    /**
     * Builds one post from its JSON. Sections that are missing leave their fields at defaults:
     * null strings, 0 numbers. Returns null if the class cannot be instantiated.
     */
    public static <T extends OrmMarket> T build(JSONObject postJsonObject, Class<T> clazz) {
        T ormMarket = null;
        try {
            // Needs an accessible no-argument constructor on clazz. Otherwise one of the
            // exceptions caught below is thrown and the method returns null.
            ormMarket = clazz.newInstance();
            JSONObject product_profile;
            //判断收藏
            boolean isFav = postJsonObject.optBoolean("is_collected", false);
            ormMarket.setFav(isFav);
            product_profile = postJsonObject.optJSONObject("posts");

            // Falls back to the current time in milliseconds, as a string, when "posts" or its
            // posts_id is missing. Two such posts built in the same millisecond get the same
            // primary key.
            if (product_profile != null) {
                String posts_id = product_profile.optString("posts_id",
                        System.currentTimeMillis() + "");
                ormMarket.setPost_id(posts_id);
            } else {
                ormMarket.setPost_id(System.currentTimeMillis() + "");
            }
            // Category name and cid come from the "category_1" object only.
            JSONObject category = postJsonObject.optJSONObject("category_1");
            if (category != null) {
                String ch_name = category.optString("ch_name");
                ormMarket.setCategory_name(ch_name);
                int cid = category.optInt("cid", 0);
                ormMarket.setCategory_cid(cid);
            }
            // Reuses the variable for a different object; the "posts" object is no longer needed
            // at this point.
            product_profile = postJsonObject.optJSONObject("product_profile");//介绍信息
            if (product_profile != null) {
                String product_name = product_profile.optString("product_name");
                ormMarket.setTitle(product_name);
                String introduction = product_profile.optString("introduction");
                ormMarket.setContent(introduction);
                String audio_summary_path = product_profile.optString("audio_summary_path", "");
                ormMarket.setRecordUrl(audio_summary_path);
                String price = product_profile.optString("price");
                ormMarket.setMoney(price);
                String audio_summary_duration = product_profile.optString("audio_summary_duration",
                        "");
                ormMarket.setDuration(audio_summary_duration);

                String ctime = product_profile.optString("ctime");
                long time = Utils.getTime(ctime);
                ormMarket.setTime(time);

                // Keeps only non-empty paths, in slot order. Example: img_1_path "a", img_3_path
                // "c" and the rest empty give ["a","c"], stored as its JSON text.
                JSONArray list_imgs = new JSONArray();
                String img_1_path = product_profile.optString("img_1_path", "");
                String img_2_path = product_profile.optString("img_2_path", "");
                String img_3_path = product_profile.optString("img_3_path", "");
                String img_4_path = product_profile.optString("img_4_path", "");
                String img_5_path = product_profile.optString("img_5_path", "");
                String img_6_path = product_profile.optString("img_6_path", "");
                if (!TextUtils.isEmpty(img_1_path)) {
                    list_imgs.put(img_1_path);
                }
                if (!TextUtils.isEmpty(img_2_path)) {
                    list_imgs.put(img_2_path);
                }
                if (!TextUtils.isEmpty(img_3_path)) {
                    list_imgs.put(img_3_path);
                }
                if (!TextUtils.isEmpty(img_4_path)) {
                    list_imgs.put(img_4_path);
                }
                if (!TextUtils.isEmpty(img_5_path)) {
                    list_imgs.put(img_5_path);
                }
                if (!TextUtils.isEmpty(img_6_path)) {
                    list_imgs.put(img_6_path);
                }
                // The only place list_imgs is set, so a post without product_profile keeps null,
                // which getImageUrl turns into an empty list.
                ormMarket.setList_imgs(list_imgs.toString());
            }
            //当前发布者信息
            JSONObject user_profile = postJsonObject.optJSONObject("user_profile");
            if (user_profile != null) {
                String obj_uid = user_profile.optString("uid");
                ormMarket.setObj_uid(obj_uid);

                String obj_name = user_profile.optString("uname");
                ormMarket.setObj_name(obj_name);

                String portrait_img_path = user_profile.optString("portrait_img_path");
                ormMarket.setObj_icon(portrait_img_path);
            }
            //位置信息
            JSONObject area_info = postJsonObject.optJSONObject("area_info");
            // Each missing location part is replaced by an empty object, so the name lookups below
            // work without a null check on the object.
            if (area_info != null) {
                JSONObject city = area_info.optJSONObject("city");
                OrmCity ormCity = city == null ? new OrmCity()
                        : OrmCity.parseJsonCity(city, true);
                JSONObject area_level_1 = area_info.optJSONObject("area_level_1");
                OrmArea ormArea =
                        area_level_1 == null ? new OrmArea()
                                : OrmArea.parshJson(area_level_1, "");
                JSONObject area_level_2 = area_info.optJSONObject("area_level_2");
                OrmChildren ormChildren =
                        area_level_2 == null ? new OrmChildren()
                                : OrmChildren.parshJson(area_level_2, ormArea, ormCity);
                JSONObject community_info = area_info.optJSONObject("community_info");
                OrmCommunity ormCommunity =
                        community_info == null ? new OrmCommunity()
                                : OrmCommunity.parseJson(community_info);
                ormMarket.setCity(ormCity.getName());
                // Uses the district name alone when the community name is empty or the literal
                // "null". Otherwise it joins the two, e.g. district "A" and community "B" give "A
                // • B".
                if (TextUtils.isEmpty(ormCommunity.getName())
                        || ormCommunity.getName().equals("null")
                        || ormCommunity.getName() == null) {
                    ormMarket.setVillage(ormChildren.getName());
                } else {
                    ormMarket.setVillage(ormChildren.getName() + " • " + ormCommunity.getName());
                }
                // Stores "" rather than an empty object's toString when the source JSON part was
                // absent.
                ormMarket.setCity_info(city == null ? "" : ormCity.toString());
                ormMarket.setArea_info(area_level_1 == null ? "" : ormArea.toString());
                ormMarket.setChildren_info(area_level_2 == null ? "" : ormChildren.toString());
                ormMarket.setCommontify_info(community_info == null ? ""
                        : ormCommunity.toString());
            }
            JSONObject product = postJsonObject.optJSONObject("product");//手机号
            if (product != null) {
                String phone_num = product.optString("phone_num");
                ormMarket.setPhone(phone_num);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return ormMarket;
    }

    public int getCategory_cid() {
        return category_cid;
    }

    public void setCategory_cid(int category_cid) {
        this.category_cid = category_cid;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getCity_info() {
        return city_info;
    }

    public void setCity_info(String city_info) {
        this.city_info = city_info;
    }

    public String getArea_info() {
        return area_info;
    }

    public void setArea_info(String area_info) {
        this.area_info = area_info;
    }

    public String getChildren_info() {
        return children_info;
    }

    public void setChildren_info(String children_info) {
        this.children_info = children_info;
    }

    public String getCommontify_info() {
        return commontify_info;
    }

    public void setCommontify_info(String commontify_info) {
        this.commontify_info = commontify_info;
    }

    /**
     * Breaks content into lines by measured pixel width. It grows a window one character at a
     * time, and once the window is wider than width it closes the line, including the character
     * that pushed it over. The rest becomes the final line.
     */
    private String[] autoSplit(String content, Paint p, float width) {
        int length = content.length();
        float textWidth = p.measureText(content);
        if (textWidth <= width) {
            return new String[]{content};
        }
        int start = 0, end = 1, n = 0;
        int size = 0;
        float v = textWidth / width;

        // The slot count is the ceiling of the total width over the line width. Example: text 250
        // wide with width 100 gives 3 slots.
        size = (int) Math.ceil(v);
        String[] lines = new String[size];
        for (start = 0; start < length; ) {
            if (p.measureText(content, start, end) > width) {
                lines[n++] = (String) content.subSequence(start, end);
                start = end;
            }
            // When the window reaches the end of the text, whatever is left from start becomes the
            // final line and the array is returned.
            if (end == length) {
                lines[n] = (String) content.subSequence(start, end);
                return lines;
            }
            end += 1;
        }
        return lines;
    }

    public String getPostId() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getList_imgs() {
        return list_imgs;
    }

    public void setList_imgs(String list_imgs) {
        this.list_imgs = list_imgs;
    }

    public String getVillage() {
        return village;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getObj_name() {
        return obj_name;
    }

    public void setObj_name(String obj_name) {
        this.obj_name = obj_name;
    }

    public String getObj_uid() {
        return obj_uid;
    }

    public void setObj_uid(String obj_uid) {
        this.obj_uid = obj_uid;
    }

    public String getObj_icon() {
        return obj_icon;
    }

    public void setObj_icon(String obj_icon) {
        this.obj_icon = obj_icon;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRecordUrl() {
        return recordUrl;
    }

    public void setRecordUrl(String recordUrl) {
        this.recordUrl = recordUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * 0 because the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match createFromParcel exactly.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(post_id);
        dest.writeString(content);
        dest.writeString(list_imgs);
        dest.writeString(village);
        dest.writeString(city);
        dest.writeString(obj_name);
        dest.writeString(obj_uid);
        dest.writeString(obj_icon);
        dest.writeString(money);
        dest.writeLong(time);
        dest.writeString(recordUrl);
        dest.writeString(duration);
        dest.writeString(phone);
        dest.writeString(title);
        // Writes 0 for true and 1 for false, matching the reader's == 0 test.
        dest.writeInt(fav ? 0 : 1);
        dest.writeString(city_info);
        dest.writeString(area_info);
        dest.writeString(children_info);
        dest.writeString(commontify_info);
        dest.writeInt(category_cid);
        dest.writeString(category_name);
    }
}
