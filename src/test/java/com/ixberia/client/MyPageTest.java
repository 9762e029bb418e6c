package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.ixberia.client.base.App;
import com.ixberia.client.chat.IM;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ui.activity.FeedBackAtivity;
import com.ixberia.client.ui.activity.LoginActivity;
import com.ixberia.client.ui.activity.MainFragmentActivity;
import com.ixberia.client.ui.activity.SplashActivity;
import com.ixberia.client.ui.fragment.MyInfoFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MyPageTest extends ServerTestBase {

    private static String call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (!LoginInfo.TOKEN.isEmpty()) {
            c.setRequestProperty("access-token", LoginInfo.TOKEN);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void weiboLoginFromSplashOpensMainScreen() throws Exception {
        ShareSDK.getPlatform(App.getInstance(), SinaWeibo.NAME).getDb()
                .putAccount("weibo-uid-1", "微博用户", "http://weibo.example/icon.png", "f");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.linear_sina).performClick();
        waitFor(() -> splash.isFinishing());
        assertEquals(MainFragmentActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("微博用户", LoginInfo.NAME);
    }

    @Test
    public void myPageShowsCountsBadgesAndLogsOut() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MyInfoFragment page = new MyInfoFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        final View root = page.getView();
        assertEquals(App.getInstance().getString(R.string.myinfo_not_login), text(root, R.id.tv_title));
        root.findViewById(R.id.iv_user).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Log in with a real server reply, favourite a listing, then show the tab again.
        call("POST", "/useregisters?phone_num=13900000011&passwd=123456");
        assertTrue(LoginInfo.saveLoginInfo(new JSONObject(call("POST", "/userlogins/login?phone_num=13900000011&passwd=123456"))));
        call("POST", "/collectpostss?obj_id=1");
        page.onHiddenChanged(false);
        assertEquals("13900000011", text(root, R.id.tv_title));
        waitFor(() -> root.findViewById(R.id.tv_fav_num).getVisibility() == View.VISIBLE);
        assertEquals("1", text(root, R.id.tv_fav_num));
        assertEquals(View.GONE, root.findViewById(R.id.tv_send_num).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tv_msg_num).getVisibility());

        // A chat message from the seller raises the unread badge.
        waitFor(() -> IM.getInstance().isConnect());
        sellerSays("在的");
        waitFor(() -> root.findViewById(R.id.tv_msg_num).getVisibility() == View.VISIBLE);
        assertEquals("1", text(root, R.id.tv_msg_num));

        // Settings: feedback opens its screen; log out shows the logged-out page.
        root.findViewById(R.id.iv_settting).performClick();
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_feedback).performClick();
        assertEquals(FeedBackAtivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.iv_settting).performClick();
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_logout).performClick();
        assertEquals("", LoginInfo.UID);
        assertEquals(App.getInstance().getString(R.string.myinfo_not_login), text(root, R.id.tv_title));
        assertEquals(View.GONE, root.findViewById(R.id.tv_fav_num).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tv_msg_num).getVisibility());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The seller (uid 1001, another device) writes to the logged-in user as the app's ConvManager would. */
    private static void sellerSays(final String text) throws Exception {
        final boolean[] sent = new boolean[1];
        final AVIMClient seller = AVIMClient.getInstance("1001");
        seller.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVException e) {
                HashMap<String, Object> attr = new HashMap<>();
                attr.put("type", 0);
                seller.createConversation(Collections.singletonList(LoginInfo.UID), attr, new AVIMConversationCreatedCallback() {
                    @Override
                    public void done(AVIMConversation conversation, AVException e) {
                        AVIMTextMessage message = new AVIMTextMessage();
                        message.setText(text);
                        HashMap<String, Object> attrs = new HashMap<>();
                        attrs.put("userName", "王师傅");
                        attrs.put("userIcon", "");
                        message.setAttrs(attrs);
                        conversation.sendMessage(message, new AVIMConversationCallback() {
                            @Override
                            public void done(AVException e) {
                                sent[0] = e == null;
                            }
                        });
                    }
                });
            }
        });
        waitFor(() -> sent[0]);
    }
}
