package com.ixberia.stub.server;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.ixberia.stub.server.StubServer.Fail;
import com.ixberia.stub.server.StubServer.Part;
import com.ixberia.stub.server.StubServer.Reply;
import com.ixberia.stub.server.StubServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Part of the stand-in for the app's own REST server (the real one can't be had): the in-memory
 * users, posts, comments, favourites, files and audio, and the endpoints' logic. Replies have the
 * shapes the app's parsers read (LoginInfo.saveLoginInfo, OrmMarket.parseJson/build, DataWD,
 * MyInfoFragment, AddSendActivity, ...). Lists are paged Yii-style: {items, _links{self,next},
 * _meta{totalCount, pageCount, currentPage, perPage}}, page chosen by the "page" query parameter.
 * Seeded at start: one seller (uid 1001, no phone or password, so nobody can log in as them) with
 * sixteen posts, twelve in 北京 海淀, two in 朝阳, two in 上海 浦东, each with a placeholder image.
 */
class StubApi {
    static final int PER_PAGE = 10;
    static final String[][] CATEGORYS = {{"1", "数码产品"}, {"2", "家用电器"}, {"3", "家具家居"}, {"4", "服饰鞋包"},
            {"5", "图书音像"}, {"6", "母婴用品"}, {"7", "运动户外"}, {"8", "其他"}};
    static final String[][] SORTTYPES = {{"ctime", "最新发布"}, {"distance", "离我最近"}, {"price", "价格最低"}};
    /** The post fields the app sends and product_profile / product give back. */
    static final String[] FIELDS = {"product_name", "introduction", "price", "text_summary", "audio_summary_path",
            "audio_summary_duration", "exchange_type", "content_type", "phone_num",
            "img_1_path", "img_2_path", "img_3_path", "img_4_path", "img_5_path", "img_6_path"};
    static final long VERIFIED_FOR = 10 * 60 * 1000;

    static class User {
        String uid, phone, passwd, openid, from, uname = "", portrait = "", sex = "", nowArea = "";
    }

    static class Post {
        String id, uid;
        int cid;
        long ctime;
        /** Resolved area parts: community id, child pinyin_a, area pinyin_a, city jiancheng. */
        String[] where;
        JSONObject areaInfo;
        double[] pos;
        final Map<String, String> f = new HashMap<>();
    }

    static class Comment {
        int id;
        String postId, fromUid, toUid, content;
        long ctime;
        boolean read;
    }

    private final String mUrl;
    private final StubPlaces mPlaces;
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, Post> mPosts = new LinkedHashMap<>();
    private final List<Comment> mComments = new ArrayList<>();
    /** "uid/postId" to the time it was favourited. */
    private final Map<String, Long> mFavs = new LinkedHashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, byte[]> mAudios = new HashMap<>();
    /** Phone to the time its SMS-verified password reset expires. */
    private final Map<String, Long> mVerified = new HashMap<>();
    private int mNextUid = 1001, mNextPost = 1, mNextComment = 1, mNextFile = 1;

    StubApi(String url, StubPlaces places) {
        mUrl = url;
        mPlaces = places;
        seed();
    }

    // ---- seed ----

    private void seed() {
        User seller = newUser();
        seller.uname = "王师傅";
        seller.nowArea = "_zhongguancun_haidian_bj";
        seller.portrait = saveFile("png", png(0x6a8caf));
        String[][] rows = {
                {"九成新笔记本电脑", "2800", "1", "101_zhongguancun_haidian_bj"}, {"小米手机", "800", "1", "102_zhongguancun_haidian_bj"},
                {"全自动洗衣机", "600", "2", "103_wudaokou_haidian_bj"}, {"实木书桌", "350", "3", "104_wudaokou_haidian_bj"},
                {"双人沙发", "900", "3", "101_zhongguancun_haidian_bj"}, {"冬季羽绒服", "150", "4", "102_zhongguancun_haidian_bj"},
                {"考研数学全套教材", "60", "5", "103_wudaokou_haidian_bj"}, {"婴儿推车", "300", "6", "104_wudaokou_haidian_bj"},
                {"山地自行车", "650", "7", "101_zhongguancun_haidian_bj"}, {"微波炉", "120", "2", "102_zhongguancun_haidian_bj"},
                {"机械键盘", "200", "1", "103_wudaokou_haidian_bj"}, {"收纳柜", "80", "3", "104_wudaokou_haidian_bj"},
                {"跑步机", "1200", "7", "105_wangjing_chaoyang_bj"}, {"儿童安全座椅", "400", "6", "106_guomao_chaoyang_bj"},
                {"单反相机", "3500", "1", "201_lujiazui_pudong_sh"}, {"吉他", "500", "8", "202_zhangjiang_pudong_sh"},
                {"电饭煲", "90", "2", "301_zhujiangxincheng_tianhe_gz"}};
        int[] colours = {0, 0x4f81bd, 0xc0504d, 0x9bbb59, 0x8064a2, 0x4bacc6, 0xf79646, 0x2c8c5a, 0x7f7f7f};
        Map<String, String> images = new HashMap<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            if (!images.containsKey(row[2])) images.put(row[2], saveFile("png", png(colours[Integer.parseInt(row[2])])));
            Post p = new Post();
            p.id = String.valueOf(mNextPost++);
            p.uid = seller.uid;
            p.cid = Integer.parseInt(row[2]);
            p.ctime = now - (i + 1) * 3600 * 1000L;
            p.f.put("product_name", row[0]);
            p.f.put("introduction", "自用闲置" + row[0] + "，成色很好，小区内当面交易。");
            p.f.put("text_summary", p.f.get("introduction"));
            p.f.put("price", row[1]);
            p.f.put("audio_summary_duration", "0");
            p.f.put("exchange_type", "1");
            p.f.put("content_type", "1");
            p.f.put("phone_num", "13800000000");
            p.f.put("img_1_path", images.get(row[2]));
            place(p, row[3], null);
            mPosts.put(p.id, p);
        }
    }

    private User newUser() {
        User u = new User();
        u.uid = String.valueOf(mNextUid++);
        mUsers.put(u.uid, u);
        return u;
    }

    // ---- helpers ----

    private User viewer(Req r) {
        String uid = r.token == null ? null : mTokens.get(r.token);
        return uid == null ? null : mUsers.get(uid);
    }

    private User requireUser(Req r) {
        User u = viewer(r);
        if (u == null) throw new Fail(401, "Your request was made with invalid credentials.");
        return u;
    }

    private Post requirePost(String id) {
        Post p = mPosts.get(id);
        if (p == null) throw new Fail(404, "Post " + id + " not found.");
        return p;
    }

    private Post ownPost(Req r, String id) {
        User u = requireUser(r);
        Post p = requirePost(id);
        if (!p.uid.equals(u.uid)) throw new Fail(403, "Not your post.");
        return p;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static double number(String s, double otherwise) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String categoryName(int cid) {
        for (String[] c : CATEGORYS) if (c[0].equals(String.valueOf(cid))) return c[1];
        return null;
    }

    private JSONObject profile(User u) {
        return new StubJson().put("uid", u.uid).put("uname", u.uname).put("portrait_img_path", u.portrait)
                .put("sex", u.sex).put("now_area", u.nowArea).get();
    }

    /** One post as OrmMarket.build reads it. */
    private JSONObject postJson(Post p, User viewer) {
        StubJson product = new StubJson().put("ctime", time(p.ctime));
        for (String key : FIELDS) {
            if (!key.equals("phone_num")) product.put(key, p.f.containsKey(key) ? p.f.get(key) : "");
        }
        return new StubJson()
                .put("is_collected", viewer != null && mFavs.containsKey(viewer.uid + "/" + p.id))
                .put("posts", new StubJson().put("posts_id", p.id).put("uid", p.uid).put("ctime", time(p.ctime)).get())
                .put("category_1", new StubJson().put("cid", p.cid).put("ch_name", categoryName(p.cid)).get())
                .put("product_profile", product.get())
                .put("user_profile", profile(mUsers.get(p.uid)))
                .put("area_info", p.areaInfo)
                .put("product", new StubJson().put("phone_num", p.f.get("phone_num")).get()).get();
    }

    /** A single post reply, as OrmMarket.parseJson reads it: {"posts_entity": [post]}. */
    private Reply onePost(Post p, User viewer) {
        return Reply.json(new StubJson().put("posts_entity", new JSONArray().put(postJson(p, viewer))).get());
    }

    private JSONObject commentJson(Comment c) {
        User from = mUsers.get(c.fromUid);
        return new StubJson().put("id", c.id).put("posts_id", c.postId).put("content", c.content)
                .put("obj_id", c.fromUid).put("obj_name", from.uname).put("obj_icon", from.portrait)
                .put("to_uid", c.toUid).put("post_time", String.valueOf(c.ctime / 1000)).put("ctime", time(c.ctime)).get();
    }

    /** Yii-style page of items; the "page" query parameter picks the page (from 1). */
    private JSONObject page(Req r, List<JSONObject> all, int perPage) {
        int pages = (all.size() + perPage - 1) / perPage;
        // The page number is only raised to at least 1, never lowered, so a page past the last one
        // gives an empty items array; Yii2's Pagination, by default, moves such a page back to the
        // last page instead.
        int page = Math.max(1, (int) number(r.query.containsKey("page") ? r.query.get("page") : "1", 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) items.put(all.get(i));
        StubJson links = new StubJson().put("self", href(r, page));
        // Only self, and next before the last page, are linked here; Yii2's Pagination links also
        // give first and last whenever there is at least one page, and prev after the first page.
        if (page < pages) links.put("next", href(r, page + 1));
        return new StubJson().put("items", items).put("_links", links.get())
                .put("_meta", new StubJson().put("totalCount", all.size()).put("pageCount", pages)
                        .put("currentPage", page).put("perPage", perPage).get()).get();
    }

    private JSONObject href(Req r, int page) {
        StringBuilder url = new StringBuilder(mUrl).append(r.rawPath).append('?');
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (e.getKey().equals("page")) continue;
            url.append(URLEncoder.encode(e.getKey(), UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), UTF_8)).append('&');
        }
        return new StubJson().put("href", url.append("page=").append(page).toString()).get();
    }

    /** A page of posts, each item {"posts_entity": [post]} as OrmMarket.parseJson reads it. */
    private Reply postPage(Req r, List<Post> posts, User viewer) {
        List<JSONObject> items = new ArrayList<>();
        for (Post p : posts) items.add(new StubJson().put("posts_entity", new JSONArray().put(postJson(p, viewer))).get());
        return Reply.json(page(r, items, PER_PAGE));
    }

    private static Comparator<Post> newestFirst() {
        return Comparator.comparingLong((Post p) -> p.ctime).thenComparingInt(p -> Integer.parseInt(p.id)).reversed();
    }

    /** Sets a post's place from the app's area string; its position is its community's or the sent lat/lng. */
    private void place(Post p, String rarea, double[] sent) {
        StubPlaces.Where w = mPlaces.resolve(rarea);
        if (w == null) throw new Fail(422, "Unknown area_info: " + rarea);
        p.where = new String[]{w.community == null ? "" : w.community.optString("id"),
                w.child == null ? "" : w.child.optString("pinyin_a"),
                w.area == null ? "" : w.area.optString("pinyin_a"), w.city.optString("jiancheng")};
        p.areaInfo = mPlaces.areaInfo(w);
        p.pos = w.community == null && sent != null ? sent : mPlaces.position(w);
    }

    /** Takes the sent post fields; used by create and update. */
    private void fill(Post p, Req r) {
        for (String key : FIELDS) {
            if (r.params.containsKey(key)) p.f.put(key, r.param(key));
        }
        if (r.params.containsKey("category_1_cid")) p.cid = (int) number(r.param("category_1_cid"), -1);
        if (categoryName(p.cid) == null) throw new Fail(422, "Unknown category_1_cid.");
        if (p.f.getOrDefault("product_name", "").isEmpty()) throw new Fail(422, "product_name cannot be blank.");
        double lat = number(r.param("lat"), 0), lng = number(r.param("lng"), 0);
        if (r.params.containsKey("area_info")) place(p, r.param("area_info"), lat == 0 && lng == 0 ? null : new double[]{lat, lng});
        if (p.areaInfo == null) throw new Fail(422, "area_info cannot be blank.");
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String ext(Part part, String otherwise) {
        String name = part.filename == null ? "" : part.filename;
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        return ext.matches("[a-z0-9]{1,5}") ? ext : otherwise;
    }

    private String saveFile(String ext, byte[] data) {
        String name = "f" + (mNextFile++) + "." + ext;
        mFiles.put(name, data);
        return mUrl + "/files/" + name;
    }

    /** A 64x64 PNG of one colour: the placeholder picture of seeded posts and the seller. */
    static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < 64; y++) {
                    z.write(0);
                    for (int x = 0; x < 64; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(UTF_8));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- categories, sort types, share ----

    /** {"items": [{cid, ch_name}]}, as DataWD.getCategorys reads it. */
    Reply categorys() {
        JSONArray items = new JSONArray();
        for (String[] c : CATEGORYS) items.put(new StubJson().put("cid", Integer.parseInt(c[0])).put("ch_name", c[1]).get());
        return Reply.json(new StubJson().put("items", items).get());
    }

    /** [{en_name, ch_name}], as DataWD.refresh stores it. */
    Reply sorttypes() {
        JSONArray items = new JSONArray();
        for (String[] s : SORTTYPES) items.put(new StubJson().put("en_name", s[0]).put("ch_name", s[1]).get());
        return Reply.json(items);
    }

    /** {"url": share page}, as InfoCacheUtils.refreshShareUrl reads it. */
    Reply shareUrls() {
        return Reply.json(new StubJson().put("url", mUrl + "/share").get());
    }

    /** The shared page of one post: /share?from=qq&id=12. */
    Reply sharePage(Req r) {
        Post p = requirePost(r.param("id"));
        String html = "<html><head><meta charset=\"utf-8\"><title>" + p.f.get("product_name") + "</title></head><body><h1>"
                + p.f.get("product_name") + "</h1><p>¥" + p.f.get("price") + "</p><p>" + p.f.get("introduction") + "</p>"
                + (p.f.getOrDefault("img_1_path", "").isEmpty() ? "" : "<img src=\"" + p.f.get("img_1_path") + "\">") + "</body></html>";
        return new Reply(200, "text/html; charset=UTF-8", html.getBytes(UTF_8));
    }

    // ---- posts ----

    /**
     * GET /posts/indexbyfilter/{area}/{category}/{sort}/{lat}/{lng}: posts within the area string's
     * given levels (community id 0 or empty means any), category 0 means all; sort "ctime" newest
     * first, "distance" nearest to lat/lng first, "price" cheapest first (unknown sorts: newest).
     */
    Reply feed(Req r, String area, String category, String sort, String lat, String lng) {
        String[] want = area.split("_", -1);
        int cid = (int) number(category, 0);
        List<Post> list = new ArrayList<>();
        for (Post p : mPosts.values()) {
            boolean ok = cid == 0 || p.cid == cid;
            for (int i = 0; ok && want.length == 4 && i < 4; i++) {
                ok = want[i].isEmpty() || (i == 0 && want[i].equals("0")) || want[i].equals(p.where[i]);
            }
            if (ok) list.add(p);
        }
        list.sort(newestFirst());
        if (sort.equals("distance")) {
            double[] from = {number(lat, 0), number(lng, 0)};
            list.sort(Comparator.comparingDouble(p -> p.pos == null ? Double.MAX_VALUE : distance(from, p.pos)));
        } else if (sort.equals("price")) {
            list.sort(Comparator.comparingDouble(p -> number(p.f.getOrDefault("price", ""), Double.MAX_VALUE)));
        }
        return postPage(r, list, viewer(r));
    }

    /** GET /posts/indexbyuid/{uid}: that user's posts, newest first. */
    Reply postsOf(Req r, String uid) {
        List<Post> list = new ArrayList<>();
        for (Post p : mPosts.values()) if (p.uid.equals(uid)) list.add(p);
        list.sort(newestFirst());
        return postPage(r, list, viewer(r));
    }

    Reply createPost(Req r) {
        User u = requireUser(r);
        Post p = new Post();
        p.uid = u.uid;
        p.ctime = System.currentTimeMillis();
        fill(p, r);
        p.id = String.valueOf(mNextPost++);
        mPosts.put(p.id, p);
        return onePost(p, u);
    }

    Reply getPost(Req r, String id) {
        return onePost(requirePost(id), viewer(r));
    }

    /** PUT /postss/{id}: the owner edits or re-publishes the post; it moves to the top of "ctime". */
    Reply updatePost(Req r, String id) {
        Post p = ownPost(r, id);
        Post edited = new Post();
        edited.id = p.id;
        edited.uid = p.uid;
        edited.cid = p.cid;
        edited.where = p.where;
        edited.areaInfo = p.areaInfo;
        edited.pos = p.pos;
        edited.f.putAll(p.f);
        edited.ctime = System.currentTimeMillis();
        fill(edited, r);
        mPosts.put(p.id, edited);
        return onePost(edited, viewer(r));
    }

    /** DELETE /postss/{id}: the owner removes the post with its favourites and comments; body "1". */
    Reply deletePost(Req r, String id) {
        ownPost(r, id);
        mPosts.remove(id);
        mFavs.keySet().removeIf(key -> key.endsWith("/" + id));
        mComments.removeIf(c -> c.postId.equals(id));
        return Reply.text("1");
    }

    // ---- favourites ----

    /** POST /collectpostss (obj_id): {"posts_entity": [post]} with is_collected true. */
    Reply collect(Req r) {
        User u = requireUser(r);
        Post p = requirePost(r.param("obj_id"));
        mFavs.putIfAbsent(u.uid + "/" + p.id, System.currentTimeMillis());
        return onePost(p, u);
    }

    /** DELETE /collectpostss/{id}: body "1" when the favourite was removed, "0" when there was none. */
    Reply uncollect(Req r, String id) {
        User u = requireUser(r);
        return Reply.text(mFavs.remove(u.uid + "/" + id) != null ? "1" : "0");
    }

    /** GET /collectpostss/: my favourites, last favourited first, paged like the feed. */
    Reply favourites(Req r) {
        User u = requireUser(r);
        List<Post> list = new ArrayList<>();
        for (String key : mFavs.keySet()) {
            if (key.startsWith(u.uid + "/")) list.add(0, mPosts.get(key.substring(key.indexOf('/') + 1)));
        }
        return postPage(r, list, u);
    }

    // ---- comments ----

    /** GET /messageboards/viewbypostsid/{id}: the post's comments, newest first, paged. */
    Reply commentsOf(Req r, String postId) {
        requirePost(postId);
        List<JSONObject> list = new ArrayList<>();
        for (Comment c : mComments) if (c.postId.equals(postId)) list.add(0, commentJson(c));
        return Reply.json(page(r, list, PER_PAGE));
    }

    /** POST /messageboards (posts_id, content, to_uid): the new comment; to_uid defaults to the seller. */
    Reply addComment(Req r) {
        User u = requireUser(r);
        Post p = requirePost(r.param("posts_id"));
        if (r.param("content").isEmpty()) throw new Fail(422, "content cannot be blank.");
        String to = r.param("to_uid").isEmpty() ? p.uid : r.param("to_uid");
        if (!mUsers.containsKey(to)) throw new Fail(422, "Unknown to_uid.");
        Comment c = new Comment();
        c.id = mNextComment++;
        c.postId = p.id;
        c.fromUid = u.uid;
        c.toUid = to;
        c.content = r.param("content");
        c.ctime = System.currentTimeMillis();
        c.read = to.equals(u.uid);
        mComments.add(c);
        return Reply.json(commentJson(c));
    }

    /** GET /messageboards/viewbyself: comments I wrote or received, newest first, all on one page; marks received ones read. */
    Reply myComments(Req r) {
        User u = requireUser(r);
        List<JSONObject> list = new ArrayList<>();
        for (Comment c : mComments) {
            if (c.fromUid.equals(u.uid) || c.toUid.equals(u.uid)) list.add(0, commentJson(c));
            if (c.toUid.equals(u.uid)) c.read = true;
        }
        return Reply.json(page(r, list, Math.max(1, list.size())));
    }

    /** GET /counters/getall: {messageboard_unreaded, publish_posts, collect_posts}. */
    Reply counters(Req r) {
        User u = requireUser(r);
        int unread = 0, posts = 0, favs = 0;
        for (Comment c : mComments) if (c.toUid.equals(u.uid) && !c.read) unread++;
        for (Post p : mPosts.values()) if (p.uid.equals(u.uid)) posts++;
        for (String key : mFavs.keySet()) if (key.startsWith(u.uid + "/")) favs++;
        return Reply.json(new StubJson().put("messageboard_unreaded", unread).put("publish_posts", posts)
                .put("collect_posts", favs).get());
    }

    // ---- users ----

    private User byPhone(String phone) {
        for (User u : mUsers.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    /** The log-in reply LoginInfo.saveLoginInfo reads: status 10 with a new access token. */
    private Reply loggedIn(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, u.uid);
        int posts = 0, favs = 0;
        for (Post p : mPosts.values()) if (p.uid.equals(u.uid)) posts++;
        for (String key : mFavs.keySet()) if (key.startsWith(u.uid + "/")) favs++;
        return Reply.json(new StubJson().put("status", 10).put("uid", u.uid).put("access_token", token)
                .put("publish_posts_count", posts).put("collect_posts_count", favs).put("user_profile", profile(u)).get());
    }

    /** POST /userlogins/login (phone_num, passwd): status 10, or 12 unknown phone, 11 wrong password. */
    Reply login(Req r) {
        String phone = r.param("phone_num"), passwd = r.params.getOrDefault("passwd", "");
        if (phone.isEmpty() || passwd.isEmpty()) throw new Fail(400, "phone_num and passwd are required.");
        User u = byPhone(phone);
        if (u == null) return Reply.json(new StubJson().put("status", 12).put("error", "用户不存在").get());
        if (!passwd.equals(u.passwd)) return Reply.json(new StubJson().put("status", 11).put("error", "密码错误").get());
        return loggedIn(u);
    }

    /** POST /userauths/login (openid, from): logs in, first creating the account, whose name is then empty. */
    Reply authLogin(Req r) {
        String openid = r.param("openid"), from = r.param("from");
        if (openid.isEmpty() || from.isEmpty()) throw new Fail(400, "openid and from are required.");
        for (User u : mUsers.values()) {
            if (openid.equals(u.openid) && from.equals(u.from)) return loggedIn(u);
        }
        User u = newUser();
        u.openid = openid;
        u.from = from;
        return loggedIn(u);
    }

    /** PUT /userprofiles (uname, portrait_img_path, sex, now_area; each optional): the profile. */
    Reply updateProfile(Req r) {
        User u = requireUser(r);
        if (r.params.containsKey("uname")) u.uname = r.param("uname");
        if (r.params.containsKey("portrait_img_path")) u.portrait = r.param("portrait_img_path");
        if (r.params.containsKey("sex")) u.sex = r.param("sex");
        if (r.params.containsKey("now_area")) u.nowArea = r.param("now_area");
        return Reply.json(profile(u));
    }

    /** POST /useregisters (phone_num, passwd, rarea): the new user's profile; its name starts as the phone number. */
    Reply register(Req r) {
        String phone = r.param("phone_num"), passwd = r.params.getOrDefault("passwd", "");
        if (phone.isEmpty() || passwd.isEmpty()) throw new Fail(422, "phone_num and passwd cannot be blank.");
        if (byPhone(phone) != null) throw new Fail(422, "该手机号已注册");
        User u = newUser();
        u.phone = phone;
        u.passwd = passwd;
        u.uname = phone;
        u.nowArea = r.param("rarea");
        return Reply.json(new StubJson(profile(u)).put("phone_num", phone).get());
    }

    /**
     * POST /userresetpasswds/verifycode (phone_num, verify_code): checks the code with the LeanCloud
     * SMS stand-in; {"phone_num"} allows one reset for ten minutes, {"error"} refuses.
     */
    Reply verifyCode(Req r) {
        String phone = r.param("phone_num");
        if (byPhone(phone) == null) return Reply.json(new StubJson().put("error", "该手机号未注册").get());
        AVException[] result = new AVException[1];
        AVOSCloud.verifySMSCodeInBackground(r.param("verify_code"), phone, new AVMobilePhoneVerifyCallback() {
            @Override
            public void done(AVException e) {
                result[0] = e;
            }
        });
        if (result[0] != null) return Reply.json(new StubJson().put("error", result[0].getMessage()).get());
        mVerified.put(phone, System.currentTimeMillis() + VERIFIED_FOR);
        return Reply.json(new StubJson().put("phone_num", phone).get());
    }

    /** PUT /userresetpasswds/resetbyverifycode (phone_num, new_passwd): needs a verified code first. */
    Reply resetPasswd(Req r) {
        String phone = r.param("phone_num"), passwd = r.params.getOrDefault("new_passwd", "");
        User u = byPhone(phone);
        if (u == null) throw new Fail(404, "User not found.");
        Long until = mVerified.get(phone);
        if (until == null || until < System.currentTimeMillis()) throw new Fail(403, "Verify the SMS code first.");
        if (passwd.isEmpty()) throw new Fail(422, "new_passwd cannot be blank.");
        mVerified.remove(phone);
        u.passwd = passwd;
        return Reply.json(new StubJson().put("uid", u.uid).put("phone_num", phone).get());
    }

    // ---- files and audio ----

    /**
     * POST /uploadfiles/uploadproductimage and uploadportraitimage (multipart): JSON array of file URLs;
     * an empty array when no file was sent (AddSendActivity sends none when a listing keeps only
     * photos that are already uploaded).
     */
    Reply upload(Req r) {
        requireUser(r);
        JSONArray urls = new JSONArray();
        for (Part part : r.files) urls.put(saveFile(ext(part, "jpg"), part.data));
        return Reply.json(urls);
    }

    Reply file(String name) {
        byte[] data = mFiles.get(name);
        if (data == null) throw new Fail(404, "File not found.");
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        return new Reply(200, type, data);
    }

    /** POST /audios/upload (multipart "audio"): {"status": 200, "primaryKey": key}. */
    Reply uploadAudio(Req r) {
        requireUser(r);
        Part audio = null;
        for (Part part : r.files) if (audio == null && "audio".equals(part.name)) audio = part;
        if (audio == null) throw new Fail(422, "No audio uploaded.");
        String key = "audio" + (mAudios.size() + 1);
        mAudios.put(key, audio.data);
        return Reply.json(new StubJson().put("status", 200).put("primaryKey", key).get());
    }

    Reply audio(String key) {
        byte[] data = mAudios.get(key);
        if (data == null) throw new Fail(404, "Audio not found.");
        return new Reply(200, "audio/amr", data);
    }

    // ---- places ----

    Reply cities() {
        return Reply.json(mPlaces.citiesJson());
    }

    Reply areas(String cid) {
        return Reply.json(mPlaces.areasJson(cid));
    }

    /** {"items": [community]}: CityData.getCommunityFromChildren stores only an object with items. */
    Reply communities(String pidName) {
        return Reply.json(new StubJson().put("items", mPlaces.communitiesJson(pidName)).get());
    }

    Reply search(String jiancheng, String text) {
        return Reply.json(mPlaces.searchJson(jiancheng, text));
    }
}
