/*
 * Hosts MainFragment, the market feed tab, in a plain FragmentActivity and drives its
 * RefreshableView list against the server. rows counts data rows without the loading footer,
 * scrollToEnd calls the list's own scroll listener the way a finger would, and pickInPopup taps a
 * row in the latest popup, which the tab filters open. Feed pages are cached through OrmMarket, so
 * a second MainFragment first shows what the previous one stored. The failure test points the REST
 * client at a closed port and sets the server URL back afterwards so that later tests reach the
 * server.
 */
package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberia.client.base.App;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.ormlite.market.OrmMarketMain;
import com.ixberia.client.ui.activity.CommodityInfoActivity;
import com.ixberia.client.ui.fragment.MainFragment;
import com.ixberia.client.ui.view.RefreshableView;
import com.ixberia.client.utils.MRadarRestClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MarketFeedTest extends ServerTestBase {

    /** Shows the tab in a plain support FragmentActivity and returns its root view. */
    static View host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // executePendingTransactions makes the commit happen now, so the fragment's view exists
        // when it is returned.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return fragment.getView();
    }

    static ListView list(View root) {
        return ((RefreshableView) root.findViewById(R.id.refreshview)).getListView();
    }

    static int rows(View root) {
        ListView list = list(root);
        // Before the first data arrives the list has no adapter, which counts as 0 rows; the
        // loading footer is subtracted from the count.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
    }

    static String title(View root, int row) {
        return ((OrmMarket) list(root).getItemAtPosition(row)).getTitle();
    }

    /** Scrolls the list to its end as a finger would, which asks for the next page. */
    static void scrollToEnd(View root) {
        ListView list = list(root);
        // The list is its own OnScrollListener; reporting every row as visible and then going idle
        // is what makes it ask for the next page.
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) list;
        l.onScroll(list, 0, list.getCount(), list.getCount());
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    static void pickInPopup(int listId, int row) {
        // Filter popups are found as the application's most recent popup window; listId picks
        // which of its lists to use.
        ListView pop = (ListView) shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(listId);
        // A freshly inflated row is clicked, which works because the adapter sets the click
        // listener on the row when it builds it.
        pop.getAdapter().getView(row, null, pop).performClick();
    }

    @Test
    public void feedRefreshesLoadsMoreAndKeepsTheCache() throws Exception {
        final View root = host(new MainFragment());
        // Rows cached by an earlier run may show first: wait for the reply, which stores the next page.
        waitFor(() -> rows(root) == 10 && !OrmMarket.isNoMore(OrmMarketMain.class));
        assertEquals("北京海淀", ((TextView) root.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("九成新笔记本电脑", title(root, 0));

        scrollToEnd(root);
        scrollToEnd(root); // stopping again before the reply: the one load goes on, its footer shows
        // While the single load runs, the list shows one footer.
        assertEquals(1, list(root).getFooterViewsCount());
        // The second page adds 2 rows, giving 12.
        waitFor(() -> rows(root) == 12);
        assertEquals("收纳柜", title(root, 11));
        scrollToEnd(root);
        // With no more pages, a scroll to the end shows no footer and asks for nothing.
        assertEquals(0, list(root).getFooterViewsCount());

        // A tap on a feed row opens that listing through the application context.
        list(root).getAdapter().getView(0, null, list(root)).performClick();
        assertEquals(CommodityInfoActivity.class.getName(),
                shadowOf(App.getInstance()).getNextStartedActivity().getComponent().getClassName());

        // A new feed shows the cached rows before its first reply replaces them.
        final View again = host(new MainFragment());
        // The new fragment shows the 12 cached rows at once; its own first reply then replaces
        // them with a page of 10.
        assertEquals(12, rows(again));
        waitFor(() -> rows(again) == 10);
    }

    @Test
    public void tabsFilterTheFeedAndAnEmptyReplyOffersRetry() throws Exception {
        final View root = host(new MainFragment());
        waitFor(() -> rows(root) == 10);

        root.findViewById(R.id.rela_left).performClick();
        // The popup counts as ready once it is showing and its second list has loaded 2
        // communities.
        waitFor(() -> shadowOf(App.getInstance()).getLatestPopupWindow().isShowing()
                && ((ListView) shadowOf(App.getInstance()).getLatestPopupWindow().getContentView()
                        .findViewById(R.id.listview2)).getAdapter().getCount() == 2);
        pickInPopup(R.id.listview2, 0); // 知春里小区
        // The popup's slide-out ends and the next pick comes, both before the community's reply:
        // the list ends with both filters.
        shadowOf(App.getInstance()).getLatestPopupWindow().dismiss();
        root.findViewById(R.id.rela_right).performClick();
        pickInPopup(R.id.listview, 2); // price, cheapest first
        // With both the community and price filters applied, the list has 3 rows, cheapest first.
        waitFor(() -> rows(root) == 3 && "山地自行车".equals(title(root, 0)));
        assertEquals("知春里小区", ((TextView) root.findViewById(R.id.tv_left)).getText().toString());
        assertEquals("价格最低", ((TextView) root.findViewById(R.id.tv_right)).getText().toString());

        root.findViewById(R.id.rela_mid).performClick();
        // Category row 7 has no listings, so the reply is empty and the empty view shows.
        pickInPopup(R.id.listview, 7); // 其他: nothing there
        final View empty = root.findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, rows(root));
        // A tap on the empty view hides it while it asks again, and it shows once more when the
        // reply is empty again.
        empty.performClick();
        assertEquals(View.GONE, empty.getVisibility());
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedRequestToastsAndShowsTheEmptyView() throws Exception {
        // Nothing listens on port 1 here, so every request fails.
        System.setProperty(MRadarRestClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        try {
            final View root = host(new MainFragment());
            final View empty = root.findViewById(R.id.empty_view);
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            // Runs pending main-thread work so that the failure toast is shown before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(App.getInstance().getString(R.string.dofail), ShadowToast.getTextOfLatestToast());
        } finally {
            // Sets the server URL back even if an assertion fails, so later tests reach the test
            // server.
            System.setProperty(MRadarRestClient.SERVER_PROPERTY, server.url());
        }
    }
}
