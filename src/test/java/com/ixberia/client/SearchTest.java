/*
 * Runs the community search through the app's own screens against the server. The first test opens
 * search from the market feed and picks the one match. It then checks that the pick becomes the
 * saved community and area, and that search returns result code 1004 and finishes. It also checks
 * that the feed, once handed that result, reloads and relabels itself. The second test covers an
 * empty field and a term with no match. Replies arrive asynchronously, so every check after a
 * click goes through waitFor.
 */
package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberia.client.base.App;
import com.ixberia.client.ui.activity.SearchActivity;
import com.ixberia.client.ui.fragment.MainFragment;
import com.ixberia.client.utils.UserUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends ServerTestBase {

    @Test
    public void pickingAFoundCommunityMakesItThePlace() throws Exception {
        MainFragment feed = new MainFragment();
        // The first page of ten rows must be in before searching, so that the later drop to three
        // rows can only come from the pick.
        final View root = MarketFeedTest.host(feed);
        waitFor(() -> MarketFeedTest.rows(root) == 10);
        root.findViewById(R.id.btn_search).performClick();
        // Robolectric records the started intent without launching anything, so the test builds
        // SearchActivity itself from that same intent.
        Intent toSearch = shadowOf(feed.getActivity()).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
        ((EditText) search.findViewById(R.id.edit)).setText("知春");
        search.findViewById(R.id.btn_search).performClick();
        final ListView list = (ListView) search.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The click goes to the row view the adapter builds, so it is the row's own click handler
        // that makes the pick; the list's item click is never fired.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(1004, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());
        assertEquals("知春里小区", UserUtils.getCurrentCommunity().getName());
        assertEquals("101_zhongguancun_haidian_bj", UserUtils.getRegistRarea());

        // Robolectric does not route the result back to the caller, so it is delivered by hand
        // with the original intent, which lets it match the request the feed made.
        shadowOf(feed.getActivity()).receiveResult(toSearch, 1004, new Intent());
        // The row count falls from ten to three only once the feed has reloaded for the picked
        // community.
        waitFor(() -> MarketFeedTest.rows(root) == 3);
        assertEquals("知春里小区", ((TextView) root.findViewById(R.id.tv_left)).getText().toString());
        // The area popup lists every district and community, not just those up to the saved ones.
        root.findViewById(R.id.rela_left).performClick();
        final View pop = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        waitFor(() -> ((ListView) pop.findViewById(R.id.listview1)).getAdapter().getCount() == 2
                && ((ListView) pop.findViewById(R.id.listview2)).getAdapter().getCount() == 2);
    }

    @Test
    public void emptyFieldToastsAndNoMatchShowsEmptyView() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.btn_search).performClick();
        // Idling runs whatever the click posted, so the toast has been shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.getInstance().getString(R.string.edit_not_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.edit)).setText("没有这个小区");
        search.findViewById(R.id.btn_search).performClick();
        final View empty = search.findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // A search with no match leaves the activity open, unlike a pick, which finishes it.
        assertFalse(search.isFinishing());
    }
}
