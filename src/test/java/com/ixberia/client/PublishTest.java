/*
 * Tests publishing a listing through AddSendActivity from end to end. Photos are picked on
 * PhotoWallActivity from a fake MediaStore gallery, a category comes from AddSortActivity, a place
 * from AddLocationActivity and a community from a grid. The send is then checked by reading the
 * post back from the test server. Other tests cover these paths: recording a voice note through
 * shadowed AudioRecord and MediaCodec and checking the AMR file; the photo wall's six-photo cap
 * and row rebinding; and a missing title or failed photo upload creating nothing. Child screens
 * are built from the intents their parent starts, and their results are handed back with
 * receiveResult.
 */
package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberia.client.base.App;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.model.DataWD;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.player.PlayerManager;
import com.ixberia.client.ui.activity.AddLocationActivity;
import com.ixberia.client.ui.activity.AddSendActivity;
import com.ixberia.client.ui.activity.AddSortActivity;
import com.ixberia.client.ui.activity.LoginActivity;
import com.ixberia.client.ui.activity.PhotoWallActivity;
import com.ixberia.client.utils.AddSendLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/**
 * Publishing a listing with photos, category, place, community and a
 * voice note, and the send's error paths.
 */
public class PublishTest extends ServerTestBase {
    // ---- helpers: the server's own endpoints, a device gallery, clicks in the app's grids ----

    static void createPost(String title) throws Exception {
        // Creates a post directly on the server with category 1, area 101_zhongguancun_haidian_bj
        // and one photo already on the server. Other tests use it to get listings without going
        // through the form.
        http("POST", "/postss", "product_name=" + title + "&introduction=desc&price=10&phone_num=139&category_1_cid=1"
                + "&area_info=101_zhongguancun_haidian_bj&img_1_path=" + server.url() + "/files/f1.png");
    }

    /** The device's gallery: MediaStore rows for the files a test puts there. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the list outlives a single test. The publish test adds to it, and the
         * photo-wall test clears it at both ends.
         */
        static final ArrayList<String> sPaths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the projection, selection and sort. Every query gets one DATA column with
            // one row per path, in list order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : sPaths) cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * The gallery is read only: these methods return nothing and change nothing.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes an 8 by 8 PNG into the cache directory and returns its absolute path; a file with the
     * same name is overwritten.
     */
    static String photo(String name) throws Exception {
        File file = new File(App.getInstance().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * The photo and community strips are containers with a GridView inside, so the grid is looked
     * up within the container's id.
     */
    static GridView grid(Activity activity, int horiId) {
        return (GridView) activity.findViewById(horiId).findViewById(R.id.gridview);
    }

    /**
     * Idles the main looper first so toasts posted from callbacks have been shown. With no toast
     * yet, String.valueOf gives the text "null".
     */
    static String toast() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** A screen of the app's own task to start others from, like the main screen's tabs. */
    static Activity host() {
        // A plain Activity is enough: screens are started from it, and the started intent is read
        // from its shadow.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static ActivityController<AddSendActivity> openAddSend() {
        Activity host = host();
        AddSendActivity.toActivity(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        // When logged out, toActivity starts LoginActivity instead and this check fails, so
        // callers must log in first.
        assertEquals(AddSendActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AddSendActivity.class, started).setup();
    }

    /** Picks photos on the photo wall and hands them back, as the user does. */
    static void addPhotos(ActivityController<AddSendActivity> send, int count) throws Exception {
        AddSendActivity a = send.get();
        // Cell 0 of the photo strip opens the photo wall.
        grid(a, R.id.hori_photo).getAdapter().getView(0, null, grid(a, R.id.hori_photo)).findViewById(R.id.iv_photo).performClick();
        Intent wallIntent = shadowOf(a).getNextStartedActivity();
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class, wallIntent).setup().get();
        GridView wallGrid = (GridView) wall.findViewById(R.id.photo_wall_grid);
        // Wall positions 1 to count are the first count gallery photos; position 0 is not one of
        // them.
        for (int i = 1; i <= count; i++) wallGrid.getAdapter().getView(i, null, wallGrid).performClick();
        wall.findViewById(R.id.topbar_right_btn).performClick();
        // The wall's started intent carries the chosen paths back, and delivering it as a new
        // intent is how AddSendActivity receives them.
        send.newIntent(shadowOf(wall).getNextStartedActivity());
    }

    static void fill(Activity a, String title, String content, String money, String phone) {
        ((EditText) a.findViewById(R.id.edit_name)).setText(title);
        ((EditText) a.findViewById(R.id.edit_content)).setText(content);
        ((EditText) a.findViewById(R.id.edit_money)).setText(money);
        ((EditText) a.findViewById(R.id.edit_phone)).setText(phone);
    }

    // ---- publish ----

    @Test
    public void publishesListingWithPhotosCategoryPlaceAndCommunity() throws Exception {
        Activity host = host();
        AddSendActivity.toActivity(host);
        // When logged out, publishing sends the user to log in first.
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        logIn();
        // Waits for the categories before the category list is opened from the form.
        waitFor(() -> DataWD.getCategorys().size() > 0);
        // Registers Gallery under the MediaStore authority so the wall's image query reaches it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Gallery.sPaths.addAll(Arrays.asList(photo("a.png"), photo("b.png")));

        ActivityController<AddSendActivity> send = openAddSend();
        AddSendActivity a = send.get();
        addPhotos(send, 2);
        // Two photos plus the cell that opens the wall.
        assertEquals(3, grid(a, R.id.hori_photo).getAdapter().getCount());

        // category
        a.findViewById(R.id.linear_sort).performClick();
        // The sort screen is started for a result. It is built from that intent, and its result
        // code and intent are handed back by hand.
        Intent sortIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        AddSortActivity sort = Robolectric.buildActivity(AddSortActivity.class, sortIntent).setup().get();
        ListView sorts = (ListView) sort.findViewById(R.id.listview);
        // Row 1 is 家用电器, which the server stores as cid 2.
        sorts.getAdapter().getView(1, null, sorts).performClick();
        shadowOf(a).receiveResult(sortIntent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        assertEquals("家用电器", ((TextView) a.findViewById(R.id.tv_sort)).getText().toString());

        // place: the current city's areas come from the server, then a sub-area
        a.findViewById(R.id.linear_location).performClick();
        Intent placeIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        AddLocationActivity place = Robolectric.buildActivity(AddLocationActivity.class, placeIntent).setup().get();
        ListView children = (ListView) place.findViewById(R.id.listview2);
        // The current area's sub-areas come from the server, so the test waits for both.
        waitFor(() -> children.getAdapter().getCount() == 2);
        children.getAdapter().getView(0, null, children).performClick();
        shadowOf(a).receiveResult(placeIntent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        // The names of the city, area and sub-area are joined in the place text.
        assertEquals("北京海淀中关村", ((TextView) a.findViewById(R.id.tv_location)).getText().toString());

        // community strip
        GridView communities = grid(a, R.id.hori_location);
        waitFor(() -> communities.getAdapter().getCount() == 2);
        communities.performItemClick(null, 1, 1);
        // Runs the posted work so the chosen cell's state is applied before its colours are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView chosen = (TextView) communities.getChildAt(1);
        assertEquals("海淀南路小区", chosen.getText().toString());
        assertEquals(a.getResources().getColor(R.color.common_topbar_color),
                ((GradientDrawable) chosen.getBackground().getCurrent()).getColor().getDefaultColor());
        // The chosen cell gets the top bar colour as its background and white text.
        assertEquals(Color.WHITE, chosen.getCurrentTextColor());

        fill(a, "二手台灯", "九成新台灯", "45", "13912345678");
        a.findViewById(R.id.topbar_right_btn).performClick();
        // The send does not finish inside the click; the screen closes once the post is accepted.
        waitFor(a::isFinishing);
        assertEquals("操作成功", toast());

        // Reads the newest post in the 中关村 area back from the server.
        JSONObject post = new JSONObject(http("GET", "/posts/indexbyfilter/0_zhongguancun_haidian_bj/0/ctime/0/0", null))
                .getJSONArray("items").getJSONObject(0).getJSONArray("posts_entity").getJSONObject(0);
        JSONObject profile = post.getJSONObject("product_profile");
        assertEquals("二手台灯", profile.getString("product_name"));
        assertEquals(2, post.getJSONObject("category_1").getInt("cid"));
        assertEquals("海淀南路小区", post.getJSONObject("area_info").getJSONObject("community_info").getString("name"));
        // The second photo was uploaded to the server's files. The third slot stays empty because
        // only two photos were picked.
        assertTrue(profile.getString("img_2_path").startsWith(server.url() + "/files/"));
        assertEquals("", profile.getString("img_3_path"));
    }

    // ---- voice note while publishing ----

    @Test
    public void recordsVoiceNoteEncodesAmrAndPlaysItBack() throws Exception {
        // The device's microphone gives a tone; its AMR-NB encoder turns each 20 ms frame into one
        // 32-byte 12.2 kbit/s frame.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills every read with the repeating bytes 0 to 63 and reports the full size as
                // read; for example, byte 64 of a read is 0 again.
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i % 64);
                return size;
            }
        });
        // Each 320-byte input buffer gives one 32-byte frame: a 0x3c byte, then the first 31 input
        // bytes.
        ShadowMediaCodec.addEncoder(MediaFormat_AMR_NB, new ShadowMediaCodec.CodecConfig(320, 32, (in, out) -> {
            if (in.remaining() > 0) {
                out.put((byte) 0x3c);
                while (in.remaining() > 0 && out.position() < 32) out.put(in.get());
                // Drops the rest of the input so one buffer makes exactly one frame.
                in.position(in.limit());
            }
        }));
        logIn();
        AddSendActivity a = openAddSend().get();
        TextView record = (TextView) a.findViewById(R.id.btn_record);
        record.performClick();
        View del = a.findViewById(R.id.iv_del_record);
        // Recording ends with no further tap. The delete icon shows once it has ended, and the
        // label then reads 00:30.
        waitFor(() -> del.getVisibility() == View.VISIBLE);
        assertEquals("00:30", record.getText().toString());

        // A second tap plays the note, so its file is the player's first track.
        record.performClick();
        String path = PlayerManager.getInstance().getPlaylist().getTrack(0).getMusicPath();
        byte[] amr = Files.readAllBytes(new File(path).toPath());
        assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
        // Six header bytes plus 1536 frames of 32 bytes each: 6 + 49152 = 49158.
        assertEquals(6 + 1536 * 32, amr.length);
        // The first frame starts right after the header with the encoder's 0x3c byte.
        assertEquals(0x3c, amr[6]);

        del.performClick();
        assertEquals(View.GONE, del.getVisibility());
        assertEquals("", record.getText().toString());
    }

    /**
     * The standard MIME type string for AMR-NB; the fake encoder is registered under it.
     */
    static final String MediaFormat_AMR_NB = "audio/3gpp";

    // ---- error paths ----

    @Test
    public void photoWallStopsAtSixAndKeepsChoicesWhenRowsRebind() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Gallery.sPaths.clear();
        // Seven gallery photos, one more than the wall allows.
        for (int i = 0; i < 7; i++) Gallery.sPaths.add(photo("w" + i + ".png"));
        // Six chosen already: a seventh is refused.
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class, new Intent()
                .putStringArrayListExtra("paths", new ArrayList<>(Gallery.sPaths.subList(0, 6)))).setup().get();
        GridView grid = (GridView) wall.findViewById(R.id.photo_wall_grid);
        // Position 7 is the seventh photo, because position 0 is not a photo.
        View seventh = grid.getAdapter().getView(7, null, grid);
        seventh.performClick();
        assertEquals(App.getInstance().getString(R.string.photo_sel_max), toast());
        // The refused photo stays unticked.
        assertFalse(((CheckBox) seventh.findViewById(R.id.photo_wall_item_cb)).isChecked());

        // Five chosen and a sixth ticked: a chosen row bound to a recycled unticked view shows ticked.
        wall = Robolectric.buildActivity(PhotoWallActivity.class, new Intent()
                .putStringArrayListExtra("paths", new ArrayList<>(Gallery.sPaths.subList(0, 5)))).setup().get();
        GridView grid2 = (GridView) wall.findViewById(R.id.photo_wall_grid);
        grid2.getAdapter().getView(6, null, grid2).performClick();
        // Row 1 is bound onto the view built for unticked row 7, as the grid does when it recycles
        // views; the row must still show as ticked.
        View first = grid2.getAdapter().getView(1, grid2.getAdapter().getView(7, null, grid2), grid2);
        assertTrue(((CheckBox) first.findViewById(R.id.photo_wall_item_cb)).isChecked());
        // Empties the shared list so later tests start with no gallery photos.
        Gallery.sPaths.clear();
    }

    @Test
    public void sendWithMissingTitleToastsHintAndSendsNothing() throws Exception {
        logIn();
        ActivityController<AddSendActivity> send = openAddSend();
        // One photo is handed in so the title is the only missing field.
        send.newIntent(new Intent().putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(photo("c.png")))));
        fill(send.get(), "", "desc", "1", "139");
        send.get().findViewById(R.id.topbar_right_btn).performClick();
        assertEquals("请输入标题", toast());
        assertFalse(send.get().isFinishing());
        // The server's counter shows that no listing was created.
        assertEquals(0, new JSONObject(http("GET", "/counters/getall", null)).getInt("publish_posts"));
    }

    @Test
    public void photoUploadFailureToastsAndCreatesNoListing() throws Exception {
        logIn();
        ActivityController<AddSendActivity> send = openAddSend();
        AddSendActivity a = send.get();
        send.newIntent(new Intent().putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(photo("d.png")))));
        a.findViewById(R.id.linear_sort).performClick();
        Intent sortIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Hands AddSortActivity's result straight to the form with the extras it reads, without
        // building the sort screen.
        shadowOf(a).receiveResult(sortIntent, AddSortActivity.REQUEST_CODE, new Intent().putExtra("selIndex", 1).putExtra("selName", "数码产品"));
        fill(a, "相机", "desc", "1", "139");
        String token = LoginInfo.TOKEN;
        // With this token the photo upload fails. The real token is put back after the check.
        LoginInfo.TOKEN = "expired";
        // the default place has no sub-area: pick one through the shared place first
        AddSendLocation.getIntance(false).setOrmChildren(OrmChildren.getOrmChildren("{\"name\":\"中关村\",\"pinyin_a\":\"zhongguancun\"}"));
        a.findViewById(R.id.topbar_right_btn).performClick();
        waitFor(() -> "图片上传失败".equals(toast()));
        assertFalse(a.isFinishing());
        LoginInfo.TOKEN = token;
        // No listing was created after its photo failed to upload.
        assertEquals(0, new JSONObject(http("GET", "/counters/getall", null)).getInt("publish_posts"));
    }
}
