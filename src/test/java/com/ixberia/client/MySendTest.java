/*
 * Tests the screen of the user's own posts against the test server: paging, the per-row delete,
 * refresh, share and edit actions, and saving an edited listing. Posts are made directly on the
 * server with PublishTest.createPost. The screen is then opened the way the app opens it, and its
 * ListView is polled until the rows arrive. The static helpers open the screen, count data rows
 * and click a view inside a row.
 */
package com.ixberia.client;

import static com.ixberia.client.PublishTest.createPost;
import static com.ixberia.client.PublishTest.host;
import static com.ixberia.client.PublishTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberia.client.ui.activity.AddSendActivity;
import com.ixberia.client.ui.activity.MySendActivity;
import com.ixberia.client.ui.activity.ShareActivity;
import com.ixberia.client.ui.view.PullUpRefreshExpanableListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * My posts, and editing a listing from them.
 */
public class MySendTest extends ServerTestBase {

    /**
     * Starts the screen through MySendActivity.toActivity so it gets the intent the app builds,
     * then creates and resumes it from that intent.
     */
    static ActivityController<MySendActivity> openMySend() {
        Activity host = host();
        MySendActivity.toActivity(host);
        return Robolectric.buildActivity(MySendActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    static ListView list(MySendActivity a) {
        return (ListView) a.findViewById(R.id.pulluplistview);
    }

    /**
     * The adapter count includes the ListView's footer rows, so they are taken off; for example,
     * 10 posts with one footer give 11 - 1 = 10.
     */
    static int rows(MySendActivity a) {
        return list(a).getAdapter().getCount() - list(a).getFooterViewsCount();
    }

    /**
     * Builds a fresh row view for the position and clicks one child, which runs the adapter's own
     * listener for that row.
     */
    static void click(MySendActivity a, int row, int id) {
        list(a).getAdapter().getView(row, null, list(a)).findViewById(id).performClick();
    }

    @Test
    public void listsMyPostsLoadsMoreAndStopsAtLastPage() throws Exception {
        logIn();
        MySendActivity a = openMySend().get();
        View empty = a.findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The posts are made after the empty first load, so the list sees them only on its next
        // request.
        for (int i = 1; i <= 12; i++) createPost("我的物品" + i);

        empty.performClick();
        // A page holds ten rows: of twelve posts, the first page shows ten and load-more adds the
        // last two.
        waitFor(() -> rows(a) == 10);
        assertEquals(View.GONE, empty.getVisibility());
        a.onLoadMore((PullUpRefreshExpanableListView) list(a));
        waitFor(() -> rows(a) == 12);
        // Row 11 holds the first post made, so the list runs newest first.
        assertEquals("我的物品1", ((TextView) list(a).getAdapter().getView(11, null, list(a)).findViewById(R.id.tv_title)).getText().toString());

        // the last page: nothing more is asked for
        a.onLoadMore((PullUpRefreshExpanableListView) list(a));
        // Gives any request time to return. toast() then idles the main looper, so a late reply
        // would be applied before the count is read.
        Thread.sleep(300);
        toast();
        assertEquals(12, rows(a));
    }

    @Test
    public void rowPanelDeletesRefreshesAndShares() throws Exception {
        logIn();
        createPost("旧书");
        createPost("旧椅子");
        ActivityController<MySendActivity> screen = openMySend();
        MySendActivity a = screen.get();
        waitFor(() -> rows(a) == 2);

        click(a, 0, R.id.frame_del);
        waitFor(() -> rows(a) == 1);
        // The server's counter confirms the delete reached it: two posts less one leaves one.
        assertEquals(1, new JSONObject(http("GET", "/counters/getall", null)).getInt("publish_posts"));

        ShadowToast.reset(); // the delete toasted success too
        click(a, 0, R.id.frame_refresh);
        screen.pause().stop().destroy(); // left before the reply: it still lands
        // The refresh reply is still toasted even though its screen was destroyed before it came
        // back.
        waitFor(() -> "操作成功".equals(toast()));
        MySendActivity b = openMySend().get();
        waitFor(() -> rows(b) == 1);
        click(b, 0, R.id.frame_refresh);
        // A second refresh from a new screen is refused at once, so the refresh limit outlives the
        // first activity.
        assertEquals("刷新太频繁，请稍后再试", toast());

        click(b, 0, R.id.frame_share);
        assertEquals(ShareActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editOpensFilledFormAndSavesWithPut() throws Exception {
        logIn();
        createPost("旧台灯");
        MySendActivity a = openMySend().get();
        waitFor(() -> rows(a) == 1);
        click(a, 0, R.id.frame_edit);
        Intent edit = shadowOf(a).getNextStartedActivity();
        AddSendActivity send = Robolectric.buildActivity(AddSendActivity.class, edit).setup().get();
        assertEquals("旧台灯", ((EditText) send.findViewById(R.id.edit_name)).getText().toString());
        // The form is filled from the post. Category id 1 from createPost shows as its name, and
        // area 101_zhongguancun_haidian_bj shows as the place text.
        assertEquals("数码产品", ((TextView) send.findViewById(R.id.tv_sort)).getText().toString());
        assertEquals("北京海淀中关村", ((TextView) send.findViewById(R.id.tv_location)).getText().toString());
        GridView photos = (GridView) send.findViewById(R.id.hori_photo).findViewById(R.id.gridview);
        // One stored photo plus the cell that opens the photo wall, as in PublishTest, where two
        // photos give three cells.
        assertEquals(2, photos.getAdapter().getCount());

        ((EditText) send.findViewById(R.id.edit_name)).setText("新台灯");
        send.findViewById(R.id.topbar_right_btn).performClick();
        waitFor(send::isFinishing);
        // The test does not know the post's id, so it reads it from the user's list of posts.
        String id = new JSONObject(http("GET", "/posts/indexbyuid/" + com.ixberia.client.chat.LoginInfo.UID, null))
                .getJSONArray("items").getJSONObject(0).getJSONArray("posts_entity").getJSONObject(0).getJSONObject("posts").getString("posts_id");
        JSONObject post = new JSONObject(http("GET", "/postss/" + id, null)).getJSONArray("posts_entity").getJSONObject(0);
        assertEquals("新台灯", post.getJSONObject("product_profile").getString("product_name"));
        // Changing only the title keeps the photo's existing server path.
        assertTrue(post.getJSONObject("product_profile").getString("img_1_path").endsWith("/files/f1.png"));
        // The community id is the 101 prefix of the area_info that createPost sent.
        assertEquals(101, post.getJSONObject("area_info").getJSONObject("community_info").getInt("id"));
    }
}
