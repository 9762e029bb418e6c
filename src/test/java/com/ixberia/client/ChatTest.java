/*
 * Drives the chat screens against a running server with two IM clients in one process: the
 * logged-in buyer and the seller (uid 1001), whose received messages pile up in mSellerGot. logIn
 * must run first, since it registers the seller's handler and waits for both clients to connect.
 * Screens are started the way the app starts them: a static toActivity call fires an intent on
 * mHost, startedBy reads that intent back, and Robolectric builds the target activity from it.
 * closeIm and IM.open toggle the buyer's connection, so sends fail and are then resent by tapping
 * their failure mark.
 */
package com.ixberia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.ixberia.client.chat.IM;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.model.MsgInfo;
import com.ixberia.client.ormlite.market.OrmMsg;
import com.ixberia.client.ui.activity.ConversationActivity;
import com.ixberia.client.ui.activity.MessageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends ServerTestBase {

    /** What the seller's client (uid 1001, another device) received. */
    private final List<AVIMTypedMessage> mSellerGot = new ArrayList<>();
    /** The screen the chat screens are started from (a listing, my page). */
    private final Activity mHost = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void chatWithSellerSendsReceivesAndResends() throws Exception {
        logIn("13900000001");
        closeIm(); // offline when the chat opens: the conversation can't be had yet
        // open first checks that the intent toActivity fired really names ConversationActivity,
        // then builds that activity from the intent.
        ConversationActivity chat = open(ConversationActivity.class, () ->
                ConversationActivity.toActivity(mHost, "1001", "王师傅", ""));
        // The header is built from the name passed to toActivity, so this checks that the extra
        // reached the screen.
        assertEquals("与王师傅的对话", ((TextView) chat.findViewById(R.id.tv_user)).getText().toString());
        EditText edit = chat.findViewById(R.id.edit);
        ListView list = chat.findViewById(R.id.listview);

        // Text of only spaces counts as empty: the send shows the dofail toast and adds no row, so
        // the adapter stays at 0.
        edit.setText("   ");
        chat.findViewById(R.id.tv_send).performClick();
        waitFor(() -> chat.getString(R.string.dofail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());

        // Without the conversation the first message fails. An incoming message reloads the list
        // and the failure mark stays, so a tap on it sends the message.
        edit.setText("还在卖吗");
        chat.findViewById(R.id.tv_send).performClick();
        // msg returns a blank OrmMsg while the row doesn't exist yet, so this wait can poll before
        // the failed row is added without going out of bounds.
        waitFor(() -> "-2".equals(msg(list, 0).getMsgId()));
        // Reconnecting before the seller writes lets the incoming message reach this client; that
        // message is what reloads the list.
        IM.getInstance().open();
        waitFor(() -> IM.getInstance().isConnect());
        sellerSays("在的");
        // After the reload the failed outgoing row is still at 0 with id -2, and the seller's
        // reply is at 1.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("-2", msg(list, 0).getMsgId());
        assertEquals("在的", msg(list, 1).getContent());
        assertFalse(msg(list, 1).isSendByMe());
        // getView with a null convertView inflates a fresh row bound to item 0, so the click
        // reaches the adapter's resend listener even though the view is not in the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_failed).performClick();
        // Both halves are needed: the seller holds exactly one message, and row 0's id changed
        // from -2 to the value the send gives.
        waitFor(() -> mSellerGot.size() == 1 && "168".equals(msg(list, 0).getMsgId()));
        assertEquals("还在卖吗", ((AVIMTextMessage) mSellerGot.get(0)).getText());
        // The sender is the logged-in uid, so the resend went out through the buyer's client.
        assertEquals(LoginInfo.UID, mSellerGot.get(0).getFrom());

        // Offline, a message fails; once online again a tap on its failure mark sends it.
        closeIm();
        edit.setText("便宜点?");
        chat.findViewById(R.id.tv_send).performClick();
        waitFor(() -> "-2".equals(msg(list, 2).getMsgId()));
        // This row is inflated while the message is failed and is clicked only after reconnecting,
        // so the listener bound at inflation time performs the resend.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_failed).getVisibility());
        // Still one message: the failed send never reached the seller.
        assertEquals(1, mSellerGot.size());
        IM.getInstance().open();
        waitFor(() -> IM.getInstance().isConnect());
        row.findViewById(R.id.iv_failed).performClick();
        waitFor(() -> mSellerGot.size() == 2 && "168".equals(msg(list, 2).getMsgId()));
        assertEquals("便宜点?", ((AVIMTextMessage) mSellerGot.get(1)).getText());

        // A photo from the gallery goes out as an image; the seller's photo shows and opens.
        File png = File.createTempFile("photo", ".png");
        // An 8 by 8 image, so the later width check of 8 proves that this exact file was loaded
        // into the image view.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        // tv_photo starts a picker; receiveResult answers the intent it started with RESULT_OK and
        // the file's Uri, as a gallery would.
        chat.findViewById(R.id.tv_photo).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> mSellerGot.size() == 3 && "168".equals(msg(list, 3).getMsgId()));
        String url = ((AVIMImageMessage) mSellerGot.get(2)).getFileUrl();
        assertEquals("file://" + png.getAbsolutePath(), url);
        // The seller sends the same file back, so its row's image url equals the one sent.
        sellerSends(new AVIMImageMessage(png.getAbsolutePath()));
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(url, msg(list, 4).getImgurl());
        row = list.getAdapter().getView(4, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.frame_img).getVisibility());
        ImageView image = row.findViewById(R.id.iv_img);
        // The image loads asynchronously; the wait ends once the view's bitmap has the source's
        // width of 8.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 8);
        row.findViewById(R.id.iv_img).performClick();
        // The viewer gets the url as a one-element JSON array in the imgUrls extra, with each
        // slash written as \/.
        assertEquals("[\"" + url.replace("/", "\\/") + "\"]", shadowOf(chat).getNextStartedActivity().getStringExtra("imgUrls"));
    }

    @Test
    public void myConversationsCountUnreadUntilOpened() throws Exception {
        logIn("13900000002");
        // The controller is kept so that the screen can later be paused and resumed, which reloads
        // the conversation list.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
                startedBy(() -> MessageActivity.toActivity(mHost))).setup();
        MessageActivity messages = controller.get();
        ListView list = messages.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, messages.findViewById(R.id.empty_view).getVisibility());

        sellerSays("在的");
        sellerSays("九成新");
        // Two messages from one seller fold into one conversation row whose unread count is 2.
        waitFor(() -> list.getAdapter().getCount() == 1 && ((MsgInfo) list.getAdapter().getItem(0)).getUnReadCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the latest message and a badge of 2.
        assertEquals("九成新", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_new_num)).getText().toString());

        // Tapping the row opens the chat with that seller's uid in obj_uid.
        list.performItemClick(row, 0, 0);
        Intent intent = shadowOf(messages).getNextStartedActivity();
        assertEquals("1001", intent.getStringExtra("obj_uid"));
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        ListView chatList = chat.findViewById(R.id.listview);
        // Waiting for two child views means the chat has laid out both messages, which opening the
        // conversation relies on to count them as read.
        waitFor(() -> chatList.getChildCount() == 2);
        // Pause then resume makes MessageActivity reload, so the unread count drops to 0 and the
        // badge is hidden.
        controller.pause().resume();
        assertEquals(0, ((MsgInfo) list.getAdapter().getItem(0)).getUnReadCount());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tv_new_num).getVisibility());
    }

    /**
     * Closes the buyer's client without waiting and ignores the result; later waits on row ids
     * show that sends then fail.
     */
    private static void closeIm() {
        IM.getInstance().close(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVException e) {
            }
        });
    }

    /**
     * Returns a blank OrmMsg instead of throwing when position is past the end, so waitFor lambdas
     * can poll before rows exist.
     */
    private static OrmMsg msg(ListView list, int position) {
        return list.getAdapter().getCount() > position ? (OrmMsg) list.getAdapter().getItem(position) : new OrmMsg();
    }

    /** Registers a user and logs in with the server's real reply; the app then opens its IM client. */
    private void logIn(String phone) throws Exception {
        // Registers the phone first so the login call that follows can succeed; the register reply
        // is not checked.
        http("POST", "/useregisters?phone_num=" + phone + "&passwd=123456", null);
        // The login reply is stored as the app would store it, which makes the app open its IM
        // client; the wait below covers that connect.
        assertTrue(LoginInfo.saveLoginInfo(new JSONObject(http("POST", "/userlogins/login?phone_num=" + phone + "&passwd=123456", null))));
        waitFor(() -> IM.getInstance().isConnect());
        // The seller's client uses the same process, so messages the buyer sends to 1001 arrive
        // here.
        AVIMClient seller = AVIMClient.getInstance("1001");
        // The handler is registered before the client opens, so no message can arrive unseen.
        AVIMMessageManager.registerMessageHandler("1001", new AVIMTypedMessageHandler<AVIMTypedMessage>() {
            @Override
            public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
                mSellerGot.add(message);
            }
        });
        // A one-element array lets the callback set a flag that the lambda below can read.
        final boolean[] open = new boolean[1];
        seller.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient client, AVException e) {
                // Only a done callback with no error counts as open; on an error the flag stays
                // false.
                open[0] = e == null;
            }
        });
        waitFor(() -> open[0]);
    }

    private <T extends Activity> T open(Class<T> type, Runnable start) {
        Intent intent = startedBy(start);
        // Catches a toActivity that starts a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * start must call startActivity on mHost, since only mHost's started intents are read back.
     */
    private Intent startedBy(Runnable start) {
        start.run();
        return shadowOf(mHost).getNextStartedActivity();
    }
}
