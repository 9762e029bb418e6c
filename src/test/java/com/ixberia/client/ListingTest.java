/*
 * Tests the listing screen and the screens it opens against a running server. postWithVoice
 * creates a listing as another client would: a new user uploads an AMR voice note through a
 * hand-built multipart body, then posts with two photo URLs and the returned audio key. open
 * starts CommodityInfoActivity on a post id and returns once the seller's phone shows, which
 * happens only after the listing reply. The list helpers treat position 0 as the header and count
 * comments through the wrapped adapter. screen runs before each test and logOut after it, so each
 * test starts logged out and tests that need a user log in themselves.
 */
package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberia.client.base.App;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.market.OrmMarketMain;
import com.ixberia.client.player.PlayerEngine;
import com.ixberia.client.player.PlayerService;
import com.ixberia.client.ui.activity.CommentActivity;
import com.ixberia.client.ui.activity.CommodityInfoActivity;
import com.ixberia.client.ui.activity.ImageInfoActivity;
import com.ixberia.client.ui.activity.LoginActivity;
import com.ixberia.client.ui.activity.MyFavActivity;
import com.ixberia.client.ui.activity.ShareActivity;
import com.ixberia.client.ui.view.PullUpRefreshListView;
import com.ixberia.client.utils.Pcm2Amr;
import com.ixberia.client.utils.ScreenUtils;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A listing, its photos, voice note, comments, favourites, call and share. */
public class ListingTest extends ServerTestBase {

    /** The screen size SplashActivity records at the app's start. */
    @Before
    public void screen() {
        // An activity that was never started is enough here; only its display size is read.
        ScreenUtils.initScreen(Robolectric.buildActivity(Activity.class).get());
    }

    @After
    public void logOut() {
        // Clearing the login after each test keeps loggedOutCommentAndFavouriteOpenLogin from
        // seeing a user left by another test.
        LoginInfo.clearLoginInfo();
    }

    // ---- the server, as another client would use it ----

    /** A post by a new user with two photos and a voice note; returns its id. */
    private static String postWithVoice() throws Exception {
        // A new user for each call, so every post made here has its own owner.
        String token = newUser().getString("access_token");
        // The boundary must match the one named in the Content-Type below, and the body ends with
        // the boundary followed by "--".
        String boundary = "xyz";
        byte[] multipart = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"a.amr\"\r\n"
                + "Content-Type: audio/amr\r\n\r\n#!AMR\nvoice\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        // The upload reply's primaryKey becomes the post's audio_summary_path, which the listing
        // later downloads.
        String key = new JSONObject(http("POST", "/audios/upload", null, token, "multipart/form-data; boundary=" + boundary,
                multipart)).getString("primaryKey");
        // The product name is non-ASCII, so it is URL-encoded as UTF-8; the two img paths give the
        // listing two photo pages, and a duration of 3 is shown on screen as 3".
        JSONObject post = new JSONObject(http("POST", "/postss", "product_name=" + URLEncoder.encode("旧吉他", "UTF-8")
                + "&introduction=x&price=99&category_1_cid=8&area_info=101_zhongguancun_haidian_bj&phone_num=13700000000"
                + "&img_1_path=" + server.url() + "/files/a.png&img_2_path=" + server.url() + "/files/b.png"
                + "&audio_summary_path=" + key + "&audio_summary_duration=3", token, null, null));
        // The new id sits in the first posts_entity element, under posts.posts_id.
        return post.getJSONArray("posts_entity").getJSONObject(0).getJSONObject("posts").getString("posts_id");
    }

    private static CommodityInfoActivity open(String postId) throws Exception {
        Intent intent = new Intent(App.getInstance(), CommodityInfoActivity.class).putExtra("post_id", postId);
        final CommodityInfoActivity activity = Robolectric.buildActivity(CommodityInfoActivity.class, intent).setup().get();
        // tv_phone is filled only from the listing reply, so its text shows that the details have
        // loaded.
        waitFor(() -> ((TextView) activity.findViewById(R.id.tv_phone)).getText().length() > 0);
        return activity;
    }

    private static int comments(Activity activity) {
        ListView list = activity.findViewById(R.id.pulluplistview);
        // Adding a header or footer makes the list wrap its adapter in a HeaderViewListAdapter;
        // the wrapped count leaves those views out, so it counts only comments.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The header, or a row of a list, as the list shows it. */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.pulluplistview);
        // The outer adapter counts headers first, so position 0 is the listing header and comment
        // rows start at 1.
        return list.getAdapter().getView(position, null, list);
    }

    /** Lets the next frames draw and lay out. */
    private static void frame() {
        // Moves the paused main looper on by 100 ms so that posted layout and animation steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String toast() {
        // Runs pending main-thread work first, so a toast that was only posted is shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static int favResource(Activity activity) {
        // getCreatedFromResId tells which drawable resource the button's background came from,
        // which tells the favourite state.
        return shadowOf(activity.findViewById(R.id.btn_fav).getBackground()).getCreatedFromResId();
    }

    // ---- the listing screen ----

    @Test
    public void listingShowsDetailsAndPhotosOpenTheViewer() throws Exception {
        String id = postWithVoice();
        CommodityInfoActivity activity = open(id);
        View head = row(activity, 0);
        assertEquals("旧吉他", ((TextView) head.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("99", ((TextView) head.findViewById(R.id.tv_money)).getText().toString());
        assertEquals("13700000000", ((TextView) activity.findViewById(R.id.tv_phone)).getText().toString());
        ViewPager pager = head.findViewById(R.id.viewpager);
        // Two image paths in the post give two pager pages.
        assertEquals(2, pager.getAdapter().getCount());

        // After a frame the pager has created its page views; child 1 is taken to be the second
        // photo.
        frame();
        pager.getChildAt(1).findViewById(R.id.img).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageInfoActivity.class.getName(), next.getComponent().getClassName());
        ImageInfoActivity viewer = Robolectric.buildActivity(ImageInfoActivity.class, next).setup().get();
        // The viewer opens on the photo that was tapped, 2 of 2, and its counter follows page
        // changes.
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.tv_num)).getText().toString());
        ViewPager photos = viewer.findViewById(R.id.viewpager);
        photos.setCurrentItem(0);
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.tv_num)).getText().toString());
        frame();
        photos.getChildAt(0).performClick(); // a tap goes back to the listing
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void voiceNoteDownloadsPlaysPausesOnFocusLossAndEnds() throws Exception {
        String id = postWithVoice();
        // Creates PlayerService through Robolectric so it exists when the tap starts playback.
        Robolectric.buildService(PlayerService.class).create();
        CommodityInfoActivity activity = open(id);
        View head = row(activity, 0);
        View play = head.findViewById(R.id.linear_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("3\"", ((TextView) head.findViewById(R.id.tv_play)).getText().toString());

        // Reads the stored audio key back from the server to work out where the app keeps its
        // local copy.
        JSONObject post = new JSONObject(http("GET", "/postss/" + id, null, null, null, null));
        String key = post.getJSONArray("posts_entity").getJSONObject(0).getJSONObject("product_profile")
                .getString("audio_summary_path");
        // Deleting the local copy forces a download, and file.exists() in the wait below shows
        // that the download happened.
        final File file = new File(Pcm2Amr.getHumPath(key));
        file.delete();
        // ShadowMediaPlayer needs media info for a data source: here 3000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        play.performClick();
        waitFor(() -> file.exists() && PlayerEngine.getInstance().isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        // The play icon's AnimationDrawable runs while the note plays.
        assertTrue(((AnimationDrawable) head.findViewById(R.id.iv_play).getBackground()).isRunning());

        AudioManager.OnAudioFocusChangeListener focus = App.getInstance().getOnAudioFocusChangeListener();
        // A transient focus loss pauses playback through the app's listener, and regaining focus
        // resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlayerEngine.getInstance().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlayerEngine.getInstance().isPlaying());

        // a one-track playlist ends at its end instead of starting again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(PlayerEngine.getInstance().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(PlayerEngine.getInstance().isPlaying());
        // Once playback ends, the icon no longer uses the animation.
        assertFalse(head.findViewById(R.id.iv_play).getBackground() instanceof AnimationDrawable);

        // a second tap while playing stops it
        play.performClick();
        waitFor(() -> PlayerEngine.getInstance().isPlaying());
        play.performClick();
        assertFalse(PlayerEngine.getInstance().isPlaying());
    }

    @Test
    public void commentsPageToTheLastAndPostingReloads() throws Exception {
        String id = postWithVoice();
        String token = newUser().getString("access_token");
        // 12 comments fill a first page of 10 and a second page of 2.
        for (int i = 1; i <= 12; i++) {
            http("POST", "/messageboards", "posts_id=" + id + "&content=c" + i, token, null, null);
        }
        logIn();
        final CommodityInfoActivity activity = open(id);
        // The first page holds 10 comments.
        waitFor(() -> comments(activity) == 10);
        PullUpRefreshListView list = activity.findViewById(R.id.pulluplistview);
        // onLoadMore is called directly in place of a scroll to the list's end.
        activity.onLoadMore(list);
        waitFor(() -> comments(activity) == 12);
        activity.onLoadMore(list); // the last page: nothing more is asked for
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, comments(activity));

        EditText edit = activity.findViewById(R.id.edit);
        // An empty box shows the edit_not_empty toast and sends nothing.
        activity.findViewById(R.id.tv_send).performClick();
        assertEquals(activity.getString(R.string.edit_not_empty), toast());

        edit.setText("还在吗");
        activity.findViewById(R.id.tv_send).performClick();
        // After a post the comments reload from the first page, so the count is back to 10 and the
        // new comment is newest.
        waitFor(() -> comments(activity) == 10 && activity.getString(R.string.dosuccess).equals(toast()));
        assertEquals("", edit.getText().toString());
        // Row 1 is the first comment, since row 0 is the header.
        assertEquals("还在吗", ((TextView) row(activity, 1).findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void loggedOutCommentAndFavouriteOpenLogin() throws Exception {
        // No user is logged in, because logOut cleared the login after the previous test.
        CommodityInfoActivity activity = open("1");
        ((EditText) activity.findViewById(R.id.edit)).setText("hi");
        activity.findViewById(R.id.tv_send).performClick();
        // A logged-out comment opens LoginActivity in place of posting.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_fav).performClick();
        // The favourite button also opens LoginActivity and shows the myinfo_not_login toast.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.myinfo_not_login), toast());
    }

    @Test
    public void favouriteShowsInMyFavouritesThenUnfavourite() throws Exception {
        logIn();
        final CommodityInfoActivity activity = open("2");
        // The button shows common_fav_nor when not a favourite and common_fav_pre once it is.
        assertEquals(R.drawable.common_fav_nor, favResource(activity));
        activity.findViewById(R.id.btn_fav).performClick();
        waitFor(() -> favResource(activity) == R.drawable.common_fav_pre);

        final MyFavActivity fav = Robolectric.buildActivity(MyFavActivity.class).setup().get();
        final ListView list = fav.findViewById(R.id.pulluplistview);
        // The favourites list loads from the server, so the test waits for its first row.
        waitFor(() -> list.getAdapter().getCount() > 0);
        View first = row(fav, 0);
        assertEquals("小米手机", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        first.performClick();
        // A tap on the favourite row opens that listing.
        Intent row = shadowOf(fav).getNextStartedActivity();
        assertEquals(CommodityInfoActivity.class.getName(), row.getComponent().getClassName());

        activity.findViewById(R.id.btn_fav).performClick();
        waitFor(() -> favResource(activity) == R.drawable.common_fav_nor);
        // Once the favourite is removed, the server's collect_posts counter for this user is back
        // to 0.
        assertEquals("0", new JSONObject(http("GET", "/counters/getall", null, LoginInfo.TOKEN, null, null))
                .get("collect_posts").toString());
    }

    @Test
    public void myCommentsListOpensTheListing() throws Exception {
        logIn();
        // The comment is posted with the logged-in user's token, so it shows in that user's
        // comment list.
        http("POST", "/messageboards", "posts_id=3&content=" + URLEncoder.encode("能便宜吗", "UTF-8"), LoginInfo.TOKEN, null, null);
        Activity myPage = Robolectric.buildActivity(Activity.class).setup().get();
        // toActivty, spelled as declared, starts the screen from a plain activity, as the user's
        // own page would.
        CommentActivity.toActivty(myPage);
        final CommentActivity activity = Robolectric.buildActivity(CommentActivity.class,
                shadowOf(myPage).getNextStartedActivity()).setup().get();
        final ListView list = activity.findViewById(R.id.pulluplistview);
        waitFor(() -> list.getAdapter().getCount() > 0);
        View first = row(activity, 0);
        assertEquals("能便宜吗", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
        list.performItemClick(first, 0, 0);
        // Tapping the comment opens the listing it was left on, passed as post_id 3.
        assertEquals("3", shadowOf(activity).getNextStartedActivity().getStringExtra("post_id"));
    }

    @Test
    public void callTheSeller() throws Exception {
        CommodityInfoActivity activity = open("1");
        activity.findViewById(R.id.iv_phone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        // The call button dials the listing's phone number directly with ACTION_CALL and a tel:
        // Uri.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000000", call.getDataString());
    }

    @Test
    public void shareSlidesUpSharesAndCloses() throws Exception {
        CommodityInfoActivity listing = open("1");
        listing.findViewById(R.id.btn_share).performClick();
        Intent intent = shadowOf(listing).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        share.findViewById(R.id.iv_wechat).performClick();
        waitFor(() -> share.getString(R.string.dosuccess).equals(toast()));
        // Two frames let the closing slide run to its end, which then finishes the panel.
        frame();
        frame();
        assertTrue(share.isFinishing());

        // A post that came without its product profile (so without photos) opens the panel too.
        OrmMarketMain bare = new OrmMarketMain();
        bare.setPost_id("1");
        ShareActivity.toActivity(listing, bare);
        Robolectric.buildActivity(ShareActivity.class, shadowOf(listing).getNextStartedActivity()).setup();
    }
}
