/*
 * Runs a one-to-one chat with the user passed as obj_uid. Messages live in a local table reached
 * through the sales-helper DAO, and the list on screen is always reloaded from that table by
 * getData. Because of this, every status change is written to the table first and then reloaded. A
 * new message is saved with id "-1", shown, and sent over the IM conversation; if the conversation
 * is not ready yet, it is fetched first. The send callback then overwrites the id to mark success,
 * or "-2" for failure, and tapping a failed message resends it. A photo/camera panel slides in and
 * out by animating its bottom margin. Picked images arrive in onActivityResult and are sent as
 * image messages.
 */
package com.ixberia.client.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.ixberia.client.R;
import com.ixberia.client.adapter.ConversationAdapter;
import com.ixberia.client.chat.CacheChatUtils;
import com.ixberia.client.chat.IM;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.market.OrmMsg;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ConversationActivity extends BaseActivity implements View.OnClickListener, IM.IMChatListener {

    private EditText mEditText;
    private TextView tv_send;

    /**
     * Height of the photo/camera panel in pixels: the panel is hidden at bottomMargin -more_height
     * and fully shown at 0.
     */
    private int more_height;
    /*** 代表更多就要隐藏 ***/
    private boolean currentState;
    private ImageView iv_more;
    private LinearLayout linear_more;
    private LinearLayout.LayoutParams mLayoutParams;
    private List<OrmMsg> mOrmMsgs;
    private ConversationAdapter mConversationAdapter;
    private SalesHelperAware mSalesHelperAware;
    private ListView mListView;
    private String obj_uid;
    private String obj_name;
    private String obj_icon;
    private ImageView iv_user;
    private AVIMConversation mAVIMConversation;
    private TextView tv_title;
    private TextView tv_user;

    /**
     * Requires a logged-in user and refuses a chat with the user's own uid; obj_uid must be
     * non-null because equals is called on it.
     */
    public static void toActivity(Context context, String obj_uid, String obj_name, String obj_icon) {
        if (TextUtils.isEmpty(LoginInfo.UID)) {
            LoginActivity.toActivity(context);
            Utils.toast(R.string.myinfo_not_login);
        } else if (obj_uid.equals(LoginInfo.UID)) {
            Utils.toast("不能向自己发私信哦!");
        } else {
            Intent intent = new Intent(context, ConversationActivity.class);
            intent.putExtra("obj_uid", obj_uid);
            intent.putExtra("obj_name", obj_name);
            intent.putExtra("obj_icon", obj_icon);
            context.startActivity(intent);

        }
    }

    /**
     * Opens a chat from a stored message's peer fields; unlike the overload above, it does not
     * check for the user's own uid.
     */
    public static void toActivity(Context context, OrmMsg item) {
        if (TextUtils.isEmpty(LoginInfo.UID)) {
            LoginActivity.toActivity(context);
            Utils.toast(R.string.myinfo_not_login);
        } else {
            Intent intent = new Intent(context, ConversationActivity.class);
            intent.putExtra("obj_uid", item.getObj_uid());
            intent.putExtra("obj_name", item.getObj_name());
            intent.putExtra("obj_icon", item.getObj_icon());
            context.startActivity(intent);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        // Must exist before initView, because the adapter and getData there read the message table
        // through it; it is released in onDestroy.
        mSalesHelperAware = new SalesHelperAware(mContext, LoginInfo.UID);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        obj_uid = getIntent().getStringExtra("obj_uid");
        obj_name = getIntent().getStringExtra("obj_name");
        obj_icon = getIntent().getStringExtra("obj_icon");
        // Passing null only caches the conversation in mAVIMConversation; nothing is sent, and an
        // error here is ignored.
        getConversation(null);
        more_height = getResources().getDimensionPixelSize(R.dimen.conversation_bottom_photo_height);
        tv_title = (TextView) findViewById(R.id.topbar_title_tv);
        tv_title.setText(R.string.myinfo_message);

        tv_user = (TextView) findViewById(R.id.tv_user);
        // The title string's "%" placeholder becomes the peer's name, or "..." when no name extra
        // was passed.
        if (obj_name == null)
            tv_user.setText(getResources().getString(R.string.conversation_user_title).replace("%", "..."));
        else
            tv_user.setText(getResources().getString(R.string.conversation_user_title).replace("%", obj_name));

        mEditText = (EditText) findViewById(R.id.edit);
        mEditText.setOnClickListener(this);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action is routed through tv_send, so it gets the same
                // empty-text check as tapping the button.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    tv_send.performClick();
                    return true;
                }
                return false;
            }
        });
        // Shared with the adapter: getData clears and refills this same instance rather than
        // replacing it.
        mOrmMsgs = new ArrayList<>();
        findViewById(R.id.topbar_left_btn).setOnClickListener(mOnClickListener);
        mListView = (ListView) findViewById(R.id.listview);
        mConversationAdapter = new ConversationAdapter(this, mOrmMsgs, mSalesHelperAware);
        mListView.setAdapter(mConversationAdapter);

        mConversationAdapter.setListener(new ConversationAdapter.ConversationClickedListener() {
            @Override
            public void onImageClicked(OrmMsg ormMsg) {
                // The image viewer takes a JSON array string, so the single URL is wrapped in a
                // one-element array.
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(ormMsg.getImgurl());
                ImageInfoActivity.toActivity(mContext, jsonArray.toString());
            }

            @Override
            public void onFailedClicked(OrmMsg ormMsg) {
                // A failed message's retry goes through send(OrmMsg), which resets its status
                // before resending.
                send(ormMsg);
            }
        });
        iv_user = (ImageView) findViewById(R.id.iv_user);
        ImgUtils.display(iv_user, obj_icon);

        iv_more = (ImageView) findViewById(R.id.iv_more);
        iv_more.setOnClickListener(this);
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_send.setOnClickListener(this);
        findViewById(R.id.tv_photo).setOnClickListener(this);
        findViewById(R.id.tv_camera).setOnClickListener(this);
        linear_more = (LinearLayout) findViewById(R.id.linear_more);
        mLayoutParams = (LinearLayout.LayoutParams) linear_more.getLayoutParams();
        iv_more.setEnabled(true);
        // The panel starts pushed below the bottom edge by its own height, which matches
        // currentState starting false (hidden).
        mLayoutParams.bottomMargin = -more_height;
        linear_more.setLayoutParams(mLayoutParams);
        // The listener is registered under TAG; onDestroy removes it with the same key.
        IM.getInstance().addIMListener(TAG, this);
        getData();

    }

    /**
     * Reloads every message with this peer's obj_uid in ascending post_time order. If the query
     * throws, the list stays cleared and the adapter is not notified.
     */
    private void getData() {
        mOrmMsgs.clear();
        try {
            mOrmMsgs.addAll(mSalesHelperAware.getSalesHelper(LoginInfo.UID)
                    .getDaoSalesMsg().queryBuilder()
                    .orderBy("post_time", true).where().eq("obj_uid", obj_uid).query());
            mConversationAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches or creates the conversation with obj_uid. On success it caches the conversation and
     * sends ormMsg if one was given. On error, the matching pending message is marked "-2", saved
     * and redrawn, so it shows as failed.
     */
    private void getConversation(final OrmMsg ormMsg) {

        CacheChatUtils.createOrGetConv(obj_uid, new AVIMConversationCreatedCallback() {

            @Override
            public void done(AVIMConversation conv, AVException e) {
                if (e == null) {
                    mAVIMConversation = conv;
                    if (ormMsg != null)
                        sendTextMessage(ormMsg);

                } else if (ormMsg != null) {
                    // Items in mOrmMsgs are fresh objects loaded by getData, not the object passed
                    // in, so the message is found by its post time, and only while it still has
                    // the pending id "-1".
                    for (OrmMsg item : mOrmMsgs) {
                        if (item.getPostTime() == ormMsg.getPostTime())
                            if (item.getMsgId().equals("-1")) {
                                item.setMsgId("-2");
                                // Saved too, so a reload keeps it failed (and resendable).
                                try {
                                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMsg().update(item);
                                } catch (SQLException e1) {
                                    e1.printStackTrace();
                                }
                                mConversationAdapter.notifyDataSetChanged();
                                break;
                            }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSalesHelperAware.release();
        IM.getInstance().removeIMListener(TAG);
    }

    /**
     * Path for a new message: it is built and saved, then reloaded so it appears at once as
     * pending. The input is cleared before the send, which either uses the cached conversation or
     * waits for getConversation.
     */
    private void send(String msg, int type) {
        Logger.e(TAG, "msg:" + msg + "//type:" + type);
        OrmMsg ormMsg = getOrmMsg(msg, type);
        try {
            mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMsg()
                    .createIfNotExists(ormMsg);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        getData();

        mEditText.setText("");
        if (mAVIMConversation != null) {
            sendTextMessage(ormMsg);
        } else
            getConversation(ormMsg);
    }

    /**
     * Retry path: a failed "-2" is set back to "-1" and saved, because the send callbacks only
     * update items that still carry "-1".
     */
    private void send(OrmMsg msg) {
        if (msg.getMsgId().equals("-2")) {
            msg.setMsgId("-1");
            try {
                mSalesHelperAware.getSalesHelper(LoginInfo.UID)
                        .getDaoSalesMsg().update(msg);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        getData();
        mEditText.setText("");
        if (mAVIMConversation != null) {
            sendTextMessage(msg);
        } else
            getConversation(msg);
    }

    /**
     * The callback finds the pending item by post time and sets its id to a success value when no
     * error occurred, or to "-2" when one did, then saves and reloads. An exception thrown by
     * sendMessage itself is only logged, so the message stays at "-1".
     */
    private void sendTextMessage(final OrmMsg ormMsg) {

        try {
            IM.getInstance().sendMessage(mAVIMConversation, ormMsg, new AVIMConversationCallback() {

                @Override
                public void done(AVException e) {
                    for (OrmMsg item : mOrmMsgs) {
                        if (item.getPostTime() == ormMsg.getPostTime())
                            if (item.getMsgId().equals("-1")) {
                                item.setMsgId(e == null ? "168" : "-2");
                                try {
                                    mSalesHelperAware.getSalesHelper(LoginInfo.UID)
                                            .getDaoSalesMsg().update(item);
                                    getData();
                                } catch (SQLException e1) {
                                    e1.printStackTrace();
                                    Utils.toast("刷新数据失败");
                                }
                                break;
                            }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For text, the message goes into content and imgurl is empty. For any other type, the message
     * is the image path, stored in imgurl with empty content. The post time set here later serves
     * as the key for finding the message again.
     */
    private OrmMsg getOrmMsg(String message, int type) {
        OrmMsg msg = new OrmMsg();
        msg.setMsgId("-1");
        msg.setContent(type == IM.AVIM_TEXT ? message : "");
        msg.setDel(false);
        msg.setObj_uid(obj_uid);
        msg.setPostTime(System.currentTimeMillis());
        msg.setRead(true);
        msg.setSendByMe(true);
        msg.setObj_icon(obj_icon);
        msg.setObj_name(obj_name);
        msg.setImgurl(type == IM.AVIM_TEXT ? "" : message);
        msg.setType(type);
        return msg;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit:
                // Tapping the input while the panel is open slides the panel away.
                if (currentState) {
                    new MoreAnimation(!currentState)
                            .execute();
                }
                break;

            case R.id.tv_send:
                // Trimmed text that is empty is rejected with a toast and is not saved.
                String msg = mEditText.getText().toString().trim();
                if (msg.equals("")) {
                    Utils.toast(R.string.dofail);
                    return;
                }
                send(msg, IM.AVIM_TEXT);
                break;
            case R.id.iv_more:
                Logger.e(TAG, "enabled:" + iv_more.isEnabled());

                // currentState is set only in onPostExecute, to the direction of the slide. Until
                // it finishes, another tap starts an animation in the same direction.
                new MoreAnimation(!currentState)
                        .execute();
                break;

            case R.id.tv_camera:
                Utils.toCarmer(this);
                break;
            case R.id.tv_photo:
                Utils.toPic(this);
                break;

            default:
                break;
        }
    }

    /**
     * Slides the panel toward its target margin in steps of 10dp every 5ms, from the background
     * thread; each step is published and applied on the UI thread. When the next step would reach
     * or pass the target, the loop stops, and the exact target is published last. Example:
     * more_height 150px with a 30px step, hiding from 0: -30, -60, -90, -120 are published, the
     * next value -150 ends the loop, and -150 is published last.
     */
    class MoreAnimation extends AsyncTask<Void, Integer, Integer> {

        private boolean isShow;
        private int SCROLL;

        /*** @param isShow 是显示还是隐藏 */
        protected MoreAnimation(boolean isShow) {
            this.isShow = isShow;
            // Showing the panel also hides the soft keyboard; a missing focused view makes
            // getCurrentFocus return null, and the try block catches the resulting exception.
            if (isShow) {
                SCROLL = Utils.dip2px(mContext, 10);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    // 隐藏软键盘
                    try {
                        ((InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else
                SCROLL = -Utils.dip2px(mContext, 10);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Starts from the current margin, so a slide that begins partway through continues
            // from there.
            int bottomMar = mLayoutParams.bottomMargin;
            while (true) {
                bottomMar += SCROLL;
                if (isShow ? bottomMar >= 0 : bottomMar <= -more_height)
                    break;
                publishProgress(bottomMar);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (isShow)
                publishProgress(0);
            else
                publishProgress(-more_height);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mLayoutParams.bottomMargin = values[0];
            linear_more.setLayoutParams(mLayoutParams);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The state and the icon only change when a slide ends, and they follow the direction
            // of that slide.
            currentState = isShow;
            if (currentState)
                iv_more.setBackgroundResource(R.drawable.conversation_del);
            else
                iv_more.setBackgroundResource(R.drawable.conversation_add);
        }
    }

    @Override
    public void onConnectionChanged(boolean connect) {

    }

    @Override
    public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
        Logger.e(TAG, "onMessage:" + message.getContent());
        // Any incoming message triggers a reload; the obj_uid filter in getData limits the list to
        // this peer.
        getData();
    }

    @Override
    public void onMessageReceipt(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
        Logger.e(TAG, "onMessage:" + message.getContent());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A gallery pick returns a URI. When no URI comes back, the "data" extra bitmap is
        // compressed, saved to a file, and its file URI is used instead. The URI is then resolved
        // to a path and sent as an image message.
        if (resultCode == RESULT_OK) {
            if (requestCode == Utils.REQUEST_IMAGE) {

                Uri uri = data.getData();
                if (uri == null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap bmp = (Bitmap) extras.getParcelable("data");
                        String path = ImgUtils.savaBmp(ImgUtils.compressImage(bmp));
                        uri = Uri.fromFile(new File(path));
                    }
                }
                String path = Utils.getImgPathFromUri(uri, this);
                send(path, IM.AVIM_IMAGE);
            }
        }
    }

}
