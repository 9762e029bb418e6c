/*
 * Drives the account tab in Robolectric against the test server from ServerTestBase. The first
 * test stores a Weibo account in ShareSDK's platform store, taps the splash screen's Weibo button,
 * and checks that the main screen starts and the nickname reaches LoginInfo. The second hosts
 * MyInfoFragment in a bare FragmentActivity and walks it from logged out, through a login, a
 * favourite and a chat message, to logout. After each step it reads the title and badge views.
 * LoginInfo's static fields are the state the test steps share with the app.
 */
package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.ixberia.client.base.App;
import com.ixberia.client.chat.IM;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ui.activity.FeedBackAtivity;
import com.ixberia.client.ui.activity.LoginActivity;
import com.ixberia.client.ui.activity.MainFragmentActivity;
import com.ixberia.client.ui.activity.SplashActivity;
import com.ixberia.client.ui.fragment.MyInfoFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MyPageTest extends ServerTestBase {

    @Test
    public void weiboLoginFromSplashOpensMainScreen() throws Exception {
        // The nickname stored here is what the last assertion expects in LoginInfo.NAME, so the
        // two must stay equal.
        ShareSDK.getPlatform(App.getInstance(), SinaWeibo.NAME).getDb()
                .putAccount("weibo-uid-1", "微博用户", "http://weibo.example/icon.png", "f");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.linear_sina).performClick();
        // The login is not done inside the click, so the started intent is read only once the
        // splash is finishing.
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
        // Commit only queues the add; running it now gives the fragment its view, so getView()
        // below is not null.
        host.getSupportFragmentManager().executePendingTransactions();
        final View root = page.getView();
        assertEquals(App.getInstance().getString(R.string.myinfo_not_login), text(root, R.id.tv_title));
        root.findViewById(R.id.iv_user).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Log in with a real server reply, favourite a listing, then show the tab again.
        http("POST", "/useregisters?phone_num=13900000011&passwd=123456", null);
        assertTrue(LoginInfo.saveLoginInfo(new JSONObject(http("POST", "/userlogins/login?phone_num=13900000011&passwd=123456", null))));
        http("POST", "/collectpostss?obj_id=1", null);
        // Telling the fragment it is shown again is what makes it pick up the new login and ask
        // for the counts.
        page.onHiddenChanged(false);
        assertEquals("13900000011", text(root, R.id.tv_title));
        // The counts arrive later. With one favourite and nothing published or unread, only the
        // favourite badge shows.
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
        // The settings menu is a popup window, so its buttons are found through the application
        // shadow rather than the fragment's view tree.
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_feedback).performClick();
        assertEquals(FeedBackAtivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.iv_settting).performClick();
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_logout).performClick();
        // Logout empties LoginInfo.UID, and the page returns to its logged-out look with no
        // further onHiddenChanged call.
        assertEquals("", LoginInfo.UID);
        assertEquals(App.getInstance().getString(R.string.myinfo_not_login), text(root, R.id.tv_title));
        assertEquals(View.GONE, root.findViewById(R.id.tv_fav_num).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tv_msg_num).getVisibility());
    }

    /**
     * Reads the text of a view under root; an id whose view is not a TextView fails the cast.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
