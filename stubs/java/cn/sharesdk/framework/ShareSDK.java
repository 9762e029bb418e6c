/*
 * Stand-in for ShareSDK's entry class (cn.sharesdk.framework.ShareSDK, the sign-in and sharing
 * service). It hands out the platforms the app names; their accounts live in each PlatformDb.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static Context sContext;

    public static void initSDK(Context context) {
        sContext = context.getApplicationContext();
    }

    /** Uses the context given to initSDK. */
    public static Platform getPlatform(String name) {
        return getPlatform(sContext, name);
    }

    /**
     * A new Platform object each call; the account it sees is the one stored under its name, so
     * every object for one name shares it. An unknown name gives null.
     */
    public static Platform getPlatform(Context context, String name) {
        if (context == null) {
            throw new IllegalStateException("ShareSDK.initSDK has not been called");
        }
        Context app = context.getApplicationContext();
        if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo(app);
        } else if (QQ.NAME.equals(name)) {
            return new QQ(app);
        } else if (QZone.NAME.equals(name)) {
            return new QZone(app);
        } else if (Wechat.NAME.equals(name)) {
            return new Wechat(app);
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments(app);
        }
        return null;
    }

    /** The context given to initSDK. */
    public static Context getContext() {
        return sContext;
    }
}
