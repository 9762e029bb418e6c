/*
 * Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq.QQ); see Platform.
 */
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

import java.util.HashMap;

public class QQ extends Platform {

    public static final String NAME = "QQ";

    public QQ(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getId() {
        return 2;
    }

    /** QQ's profile reply also carries the avatar as figureurl_qq_2. */
    @Override
    protected HashMap<String, Object> profile(PlatformDb db) {
        HashMap<String, Object> map = super.profile(db);
        map.put("figureurl_qq_2", db.getUserIcon());
        return map;
    }
}
