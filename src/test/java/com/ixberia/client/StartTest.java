/*
 * Checks app start in three steps. The first step confirms that app creation fills the city table
 * and later stores the server's category and sort lists in the DataWD preferences. The second step
 * covers a user with no saved uid. The splash shows every sign-in choice, and skip leads to
 * MainFragmentActivity. There, the my-info page is only built when its tab is opened, and the send
 * tab sends the user to log in. The third step saves a uid first, so the splash hides its choices
 * and moves on by itself after about one second.
 */
package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.ixberia.client.base.App;
import com.ixberia.client.model.DataWD;
import com.ixberia.client.ormlite.location.LocationeHelper;
import com.ixberia.client.ui.activity.LoginActivity;
import com.ixberia.client.ui.activity.MainFragmentActivity;
import com.ixberia.client.ui.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ServerTestBase {

    @Test
    public void appInitImportsCitiesAndStoresServerLists() throws Exception {
        // This is checked without waiting, so the city import must finish while the app is
        // created.
        assertTrue(LocationeHelper.getHelper().getOrmCityDao().countOf() > 0);
        final SharedPreferences stored = App.getInstance().getSharedPreferences("DataWD", Context.MODE_PRIVATE);
        // The lists come from the server asynchronously, and both keys must be stored before
        // DataWD is read.
        waitFor(() -> stored.contains("categorys") && stored.contains("sorttypes"));
        assertTrue(DataWD.getCategorys().size() > 0);
        assertEquals("ctime", DataWD.getCurrentData(2).getFullName());
    }

    @Test
    public void splashSkipOpensMainScreenWithItsTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no saved user, all four sign-in and skip choices are visible.
        for (int id : new int[]{R.id.linear_sina, R.id.linear_qq, R.id.tv_register, R.id.tv_top}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        splash.findViewById(R.id.tv_top).performClick();
        // Only the class of the recorded intent is checked; the main screen is then built on its
        // own.
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.refreshview).isShown());
        assertNull(main.findViewById(R.id.iv_user)); // my page is built when first shown
        main.findViewById(R.id.tab_myinfo).performClick();
        // The tab switch is posted, so idling lets it finish before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.findViewById(R.id.refreshview).isShown());
        assertTrue(main.findViewById(R.id.iv_user).isShown());
        main.findViewById(R.id.tab_send).performClick();
        // With no user logged in, the send tab leads to the log-in screen instead.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedUidHidesChoicesAndForwardsAfterOneSecond() {
        // commit writes synchronously, and refreshLoginInfo makes LoginInfo reread the saved uid
        // before the splash is built.
        App.getInstance().getSharedPreferences("info_key", Context.MODE_PRIVATE).edit().putString("info_uid", "1001").commit();
        com.ixberia.client.chat.LoginInfo.refreshLoginInfo();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, splash.findViewById(R.id.linear_sina).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.tv_top).getVisibility());
        // Nothing is started after 900 ms, and the activity is started by 1100 ms, so the forward
        // falls between 0.9 and 1.1 seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
