/*
 * Stand-in for ShareSDK's Platform (one sign-in / sharing service). showUser answers with the
 * account stored in this platform's PlatformDb, or an error when none is signed in; share
 * completes and reports what was shared. Listener calls come on the main looper.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_WEBPAGE = 4;

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PlatformDb mDb;
    private PlatformActionListener mListener;

    protected Platform(Context context) {
        mDb = new PlatformDb(context, getName());
    }

    public abstract String getName();

    /** SinaWeibo is 1, which the app sends as "weibo". */
    public abstract int getId();

    public PlatformDb getDb() {
        return mDb;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mDb.getUserId());
    }

    public void removeAccount() {
        mDb.removeAccount();
    }

    /**
     * Reports the profile of the signed-in account; {@code account} null means that account,
     * otherwise it must be its user id.
     */
    public void showUser(String account) {
        // When no account is stored, this stub posts an error, and when one is stored it answers
        // from that storage at once. ShareSDK's showUser instead takes the user through sign-in
        // and fetches the profile from the platform.
        if (!isValid()) {
            deliverError(ACTION_USER_INFOR, new Throwable("no account signed in on " + getName()));
        } else if (account != null && !account.equals(mDb.getUserId())) {
            deliverError(ACTION_USER_INFOR, new Throwable("unknown account " + account));
        } else {
            deliverComplete(ACTION_USER_INFOR, profile(mDb));
        }
    }

    /** The platform's profile reply for the account in db. */
    protected HashMap<String, Object> profile(PlatformDb db) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", db.getUserId());
        map.put("nickname", db.getUserName());
        map.put("icon", db.getUserIcon());
        map.put("gender", db.getUserGender());
        return map;
    }

    /** Completes with the parts of params that were set. */
    public void share(ShareParams params) {
        // share never contacts a service here: it always completes, echoing back the set fields,
        // and onCancel is never called. ShareSDK sends the content to the platform, whose outcome,
        // including a user's cancel, decides which listener call comes.
        HashMap<String, Object> map = new HashMap<String, Object>();
        putIfSet(map, "title", params.title);
        putIfSet(map, "text", params.text);
        putIfSet(map, "url", params.url);
        putIfSet(map, "titleUrl", params.titleUrl);
        putIfSet(map, "site", params.site);
        putIfSet(map, "siteUrl", params.siteUrl);
        putIfSet(map, "imageUrl", params.imageUrl);
        putIfSet(map, "imagePath", params.imagePath);
        putIfSet(map, "imageData", params.imageData);
        map.put("shareType", params.shareType);
        deliverComplete(ACTION_SHARE, map);
    }

    private static void putIfSet(HashMap<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private void deliverComplete(final int action, final HashMap<String, Object> result) {
        final PlatformActionListener listener = mListener;
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Platform.this, action, result);
            }
        });
    }

    private void deliverError(final int action, final Throwable throwable) {
        final PlatformActionListener listener = mListener;
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(Platform.this, action, throwable);
            }
        });
    }

    /** What to share; callers set the public fields or use the setters. */
    public static class ShareParams {
        public String title;
        public String text;
        public String url;
        public String titleUrl;
        public String site;
        public String siteUrl;
        public String imageUrl;
        public String imagePath;
        public Bitmap imageData;
        public int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
