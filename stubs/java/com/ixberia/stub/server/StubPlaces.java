package com.ixberia.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the app's own REST server (the real one can't be had): the place tree
 * read from places.json (cities > areas > children > communities with lat/lng), in the JSON shapes
 * of OrmCity, OrmArea (+ "_children"), OrmChildren and OrmCommunity.
 */
class StubPlaces {

    /** One resolved place; lower levels may be null. */
    static class Where {
        JSONObject city, area, child, community;
    }

    private final JSONObject mData;

    StubPlaces(JSONObject data) {
        mData = data;
    }

    private static List<JSONObject> list(JSONObject parent, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = parent == null ? null : parent.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    List<JSONObject> cities() {
        return list(mData, "cities");
    }

    JSONObject cityJson(JSONObject c) {
        return new StubJson().put("cid", c.optString("cid")).put("name", c.optString("name"))
                .put("pinyin", c.optString("pinyin")).put("jiancheng", c.optString("jiancheng"))
                .put("first_word", c.optString("first_word")).put("hot_rank_id", c.optString("hot_rank_id")).get();
    }

    JSONObject areaJson(JSONObject c, JSONObject a) {
        return new StubJson().put("aid", a.optString("aid")).put("pid", c.optString("cid")).put("cid", c.optString("cid"))
                .put("name", a.optString("name")).put("pinyin", a.optString("pinyin_a")).put("pinyin_a", a.optString("pinyin_a")).get();
    }

    JSONObject childJson(JSONObject a, JSONObject ch) {
        return new StubJson().put("aid", ch.optString("aid")).put("pid", a.optString("aid")).put("name", ch.optString("name"))
                .put("pinyin", ch.optString("pinyin_a")).put("pinyin_a", ch.optString("pinyin_a")).get();
    }

    /** pid_name as OrmChildren.parshJson builds it: child pinyin_a _ area pinyin_a _ city jiancheng. */
    static String pidName(JSONObject c, JSONObject a, JSONObject ch) {
        return ch.optString("pinyin_a") + "_" + a.optString("pinyin_a") + "_" + c.optString("jiancheng");
    }

    JSONObject communityJson(JSONObject c, JSONObject a, JSONObject ch, JSONObject co) {
        return new StubJson().put("id", co.optInt("id")).put("name", co.optString("name"))
                .put("pid_name", pidName(c, a, ch)).put("lat", co.optDouble("lat")).put("lng", co.optDouble("lng")).get();
    }

    /** GET /locations/city */
    JSONArray citiesJson() {
        JSONArray out = new JSONArray();
        for (JSONObject c : cities()) out.put(cityJson(c));
        return out;
    }

    /** GET /locations/area/{cid}: the city's areas, each with its "_children". */
    JSONArray areasJson(String cid) {
        JSONArray out = new JSONArray();
        for (JSONObject c : cities()) {
            if (!c.optString("cid").equals(cid)) continue;
            for (JSONObject a : list(c, "areas")) {
                JSONArray children = new JSONArray();
                for (JSONObject ch : list(a, "children")) children.put(childJson(a, ch));
                out.put(new StubJson(areaJson(c, a)).put("_children", children).get());
            }
        }
        return out;
    }

    /** GET /locations/community/{pid_name}: {"items": [community...]} */
    JSONArray communitiesJson(String pidName) {
        JSONArray out = new JSONArray();
        for (JSONObject c : cities())
            for (JSONObject a : list(c, "areas"))
                for (JSONObject ch : list(a, "children"))
                    if (pidName(c, a, ch).equals(pidName))
                        for (JSONObject co : list(ch, "communities")) out.put(communityJson(c, a, ch, co));
        return out;
    }

    /**
     * GET /locations/search/{jiancheng}/{text}: communities of the city whose own, child or area name
     * holds the text, each with "city", "area_level_1" and "area_level_2".
     */
    JSONArray searchJson(String jiancheng, String text) {
        JSONArray out = new JSONArray();
        for (JSONObject c : cities()) {
            if (!c.optString("jiancheng").equals(jiancheng)) continue;
            for (JSONObject a : list(c, "areas"))
                for (JSONObject ch : list(a, "children"))
                    for (JSONObject co : list(ch, "communities")) {
                        if (co.optString("name").contains(text) || ch.optString("name").contains(text)
                                || a.optString("name").contains(text)) {
                            out.put(new StubJson(communityJson(c, a, ch, co)).put("city", cityJson(c))
                                    .put("area_level_1", areaJson(c, a)).put("area_level_2", childJson(a, ch)).get());
                        }
                    }
        }
        return out;
    }

    /**
     * Resolves the app's area string "communityId_childPinyinA_areaPinyinA_cityJiancheng" (as
     * UserUtils.getRegistRarea writes it). Null when the city is unknown; unknown lower levels stay null.
     */
    Where resolve(String rarea) {
        String[] p = (rarea == null ? "" : rarea).split("_", -1);
        if (p.length != 4) return null;
        Where w = new Where();
        for (JSONObject c : cities()) if (c.optString("jiancheng").equals(p[3])) w.city = c;
        if (w.city == null) return null;
        for (JSONObject a : list(w.city, "areas")) if (a.optString("pinyin_a").equals(p[2])) w.area = a;
        for (JSONObject ch : list(w.area, "children")) if (ch.optString("pinyin_a").equals(p[1])) w.child = ch;
        for (JSONObject co : list(w.child, "communities")) if (co.optString("id").equals(p[0])) w.community = co;
        return w;
    }

    /** A post's "area_info": city, area_level_1, area_level_2 and community_info as far as known. */
    JSONObject areaInfo(Where w) {
        StubJson j = new StubJson().put("city", cityJson(w.city));
        if (w.area != null) j.put("area_level_1", areaJson(w.city, w.area));
        if (w.child != null) j.put("area_level_2", childJson(w.area, w.child));
        if (w.community != null) j.put("community_info", communityJson(w.city, w.area, w.child, w.community));
        return j.get();
    }

    /** The place's position: its community's, else the first community of its child; null if none. */
    double[] position(Where w) {
        JSONObject co = w.community;
        if (co == null && w.child != null && !list(w.child, "communities").isEmpty()) co = list(w.child, "communities").get(0);
        return co == null ? null : new double[]{co.optDouble("lat"), co.optDouble("lng")};
    }
}
