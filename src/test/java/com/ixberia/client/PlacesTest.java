/*
 * Tests choosing the market feed's place. A helper hosts MainFragment, waits for its first page
 * and opens LocationActivity from the feed's title. The tests then pick a city and area from
 * lists, or use a simulated GPS fix and geocoder. Finally they hand LocationActivity's result back
 * to the feed, which reloads for the new place. Results are delivered by hand with receiveResult,
 * and the intents kept in the fields tie each result to its request. The server address is a
 * system property, swapped once to reach a port with no server.
 */
package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.ixberia.client.base.App;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.model.CommonItem;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ui.activity.CityInfoActivity;
import com.ixberia.client.ui.activity.LocationActivity;
import com.ixberia.client.ui.fragment.MainFragment;
import com.ixberia.client.ui.view.ContactItemInterface;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.UserUtils;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlacesTest extends ServerTestBase {
    /**
     * The feed fragment hosted by openLocationFromFeed; its activity receives the place screen's
     * result.
     */
    private MainFragment mFeed;
    /**
     * The feed's root view, whose title and rows show the place in use.
     */
    private View mRoot;
    /**
     * The intent that started LocationActivity, passed back with its result so the feed can match
     * it to its request.
     */
    private Intent mToLocation;

    /** Shows the market feed, waits for its first page and taps its title, which opens the place screen. */
    private LocationActivity openLocationFromFeed() throws Exception {
        mFeed = new MainFragment();
        mRoot = MarketFeedTest.host(mFeed);
        waitFor(() -> MarketFeedTest.rows(mRoot) == 10);
        mRoot.findViewById(R.id.tv_title).performClick();
        mToLocation = shadowOf(mFeed.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(LocationActivity.class, mToLocation).setup().get();
    }

    /** Taps the place screen's title and picks the city from the list that it opens. */
    private static void pickCity(LocationActivity location, String name) {
        location.findViewById(R.id.topbar_title_tv).performClick();
        Intent toCities = shadowOf(location).getNextStartedActivity();
        ListView cityList = (ListView) Robolectric.buildActivity(CityInfoActivity.class, toCities).setup().get()
                .findViewById(R.id.listview);
        // A linear search of the list for the city's display text; the name must be in the list.
        int i = 0;
        while (!name.equals(((ContactItemInterface) cityList.getAdapter().getItem(i)).getDisplayInfo())) i++;
        cityList.performItemClick(null, i, i);
        // The result carries an empty intent, so the chosen city reaches LocationActivity without
        // any extras.
        shadowOf(location).receiveResult(toCities, CityInfoActivity.RESULT_CODE, new Intent());
    }

    @Test
    public void choosingCityThenAreaSavesThePlace() throws Exception {
        final LocationActivity location = openLocationFromFeed();
        final ListView areas = (ListView) location.findViewById(R.id.listview);
        waitFor(() -> areas.getAdapter().getCount() == 2);
        assertEquals("北京", ((TextView) location.findViewById(R.id.topbar_title_tv)).getText().toString());

        // A city that the server has no areas for: the wait ends on an empty list, with no asking again.
        pickCity(location, "杭州");
        // The loading dialog closing marks the end of the areas request.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, areas.getAdapter().getCount());
        // No server: the failure is told and the wait ends.
        System.setProperty(MRadarRestClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            pickCity(location, "深圳");
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()
                    && App.getInstance().getString(R.string.dofail).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty(MRadarRestClient.SERVER_PROPERTY, server.url());
        }

        location.findViewById(R.id.topbar_title_tv).performClick();
        Intent toCities = shadowOf(location).getNextStartedActivity();
        CityInfoActivity cities = Robolectric.buildActivity(CityInfoActivity.class, toCities).setup().get();
        ListView cityList = (ListView) cities.findViewById(R.id.listview);
        // Hot cities first, then every city in letter order.
        assertEquals("北京", ((ContactItemInterface) cityList.getAdapter().getItem(0)).getDisplayInfo());
        assertEquals("广州", ((ContactItemInterface) cityList.getAdapter().getItem(5)).getDisplayInfo());
        // 上海 is the second hot city, and it is the row clicked next.
        int shanghai = 1;
        assertEquals("上海", ((ContactItemInterface) cityList.getAdapter().getItem(shanghai)).getDisplayInfo());
        cityList.performItemClick(null, shanghai, shanghai);
        assertEquals(CityInfoActivity.RESULT_CODE, shadowOf(cities).getResultCode());
        // Choosing a city sets the result code and closes the city list.
        assertTrue(cities.isFinishing());

        shadowOf(location).receiveResult(toCities, CityInfoActivity.RESULT_CODE, new Intent());
        // Both conditions are needed, because the old city's two areas would already pass the
        // count alone.
        waitFor(() -> areas.getAdapter().getCount() == 2
                && "浦东".equals(((OrmArea) areas.getAdapter().getItem(0)).getName()));
        assertEquals("上海", ((TextView) location.findViewById(R.id.topbar_title_tv)).getText().toString());
        areas.performItemClick(null, 0, 0);
        assertEquals(LocationActivity.RESULT_CODE, shadowOf(location).getResultCode());
        // The chosen area is saved as the registered area.
        assertEquals("__pudong_sh", UserUtils.getRegistRarea());

        // Handing the result to the feed makes it reload for the new place, which has two rows.
        shadowOf(mFeed.getActivity()).receiveResult(mToLocation, LocationActivity.RESULT_CODE, new Intent());
        waitFor(() -> MarketFeedTest.rows(mRoot) == 2);
        assertEquals("上海浦东", ((TextView) mRoot.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("单反相机", MarketFeedTest.title(mRoot, 0));
    }

    @Test
    public void locateMeMakesTheFixThePlace() throws Exception {
        final LocationActivity location = openLocationFromFeed();
        location.findViewById(R.id.linear_location).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Before any fix, locating fails with a toast and the screen stays open.
        assertEquals(App.getInstance().getString(R.string.location_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(!location.isFinishing());

        // A fix in a city whose areas are not stored yet.
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("广东省");
        address.setLocality("广州市");
        address.setSubLocality("天河区");
        Geocoder geocoder = LocationManagerProxy.getInstance(App.getInstance()).getGeocoder();
        // Every reverse lookup now returns this one address, whatever the coordinates.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        LocationManager manager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.1200);
        fix.setLongitude(113.3250);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);

        location.findViewById(R.id.linear_location).performClick();
        // With a fix, one tap finishes the screen with a result at once.
        assertEquals(LocationActivity.RESULT_CODE, shadowOf(location).getResultCode());
        assertTrue(location.isFinishing());
        assertEquals(23.1200, LoginInfo.LAT, 1e-6);
        shadowOf(mFeed.getActivity()).receiveResult(mToLocation, LocationActivity.RESULT_CODE, new Intent());
        final TextView title = (TextView) mRoot.findViewById(R.id.tv_title);
        // The title joins city and district without their 市 and 区 suffixes, and the feed then
        // shows the one post in that district.
        waitFor(() -> "广州天河".equals(title.getText().toString())
                && MarketFeedTest.rows(mRoot) == 1 && "电饭煲".equals(MarketFeedTest.title(mRoot, 0)));
        assertEquals("__tianhe_gz", UserUtils.getRegistRarea());
        // No sub-area is chosen yet for the newly located area.
        assertNull(UserUtils.getCurrentChildren());

        mRoot.findViewById(R.id.rela_left).performClick();
        // The sub-area menu is a popup window; its list holds the new area's single sub-area.
        ListView children = (ListView) shadowOf(App.getInstance()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listview1);
        assertEquals(1, children.getAdapter().getCount());
        assertEquals("珠江新城", ((CommonItem) children.getAdapter().getItem(0)).getNickName());
    }
}
