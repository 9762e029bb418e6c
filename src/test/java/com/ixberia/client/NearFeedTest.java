/*
 * Checks the main screen's nearby tab. No fix exists at start; the first simulated GPS fix sets
 * LoginInfo's coordinates. The tab then lists posts nearest that point in pages of ten and loads
 * the rest on scrolling. The row and title helpers come from MarketFeedTest.
 */
package com.ixberia.client;

import static com.ixberia.client.MarketFeedTest.rows;
import static com.ixberia.client.MarketFeedTest.scrollToEnd;
import static com.ixberia.client.MarketFeedTest.title;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberia.client.base.App;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.ormlite.market.OrmMarketNear;
import com.ixberia.client.ui.activity.MainFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NearFeedTest extends ServerTestBase {

    @Test
    public void nearbyTabListsNearestToTheFirstFixAndLoadsMore() throws Exception {
        // Zero coordinates are the test's state before any fix, so the app must wait for the
        // simulated one below.
        LoginInfo.LAT = 0; // no fix yet
        LoginInfo.LNG = 0;
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The first fix comes after the start, as on a phone.
        LocationManager manager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9960); // 望京, east of the 海淀 communities
        fix.setLongitude(116.4700);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // The fix goes through the shadow LocationManager; the app has taken it once LoginInfo.LNG
        // matches.
        waitFor(() -> LoginInfo.LNG == 116.4700);

        main.findViewById(R.id.tab_near).performClick();
        // Runs the work the tab switch queued, so the nearby page is in the view tree before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // After the switch, the nearby page is the second child of main_content.
        final View root = ((ViewGroup) main.findViewById(R.id.main_content)).getChildAt(1);
        assertEquals("附近", ((TextView) root.findViewById(R.id.topbar_title_tv)).getText().toString());
        // Rows cached by an earlier run may show first: wait for the reply, which stores the next page.
        waitFor(() -> rows(root) == 10 && !OrmMarket.isNoMore(OrmMarketNear.class));
        assertEquals("全自动洗衣机", title(root, 0)); // 五道口嘉园 is the nearest 海淀 community
        scrollToEnd(root);
        // Twelve posts in all, so scrolling to the end adds a second page of two.
        waitFor(() -> rows(root) == 12);
    }
}
