/*
 * Builds the conversation list from the signed-in user's local message table. getData reads every
 * message newest first, keeps the first message seen for each peer as that peer's row, counts the
 * peer's unread messages, and then refreshes the adapter over mMsgInfos. Both onResume and
 * onMessage call getData. The IM listener is registered under TAG in initView and removed in
 * onDestroy, which also releases the database helper.
 */
package com.ixberia.client.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.ixberia.client.R;
import com.ixberia.client.adapter.MessageAdapter;
import com.ixberia.client.chat.IM;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.model.MsgInfo;
import com.ixberia.client.ormlite.market.OrmMsg;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * My conversations: one row per peer from the stored chat messages, newest first, with the last
 * message and the count of unread ones. Reloaded on resume and when a message arrives.
 */
public class MessageActivity extends BaseActivity implements IM.IMChatListener {

    private ListView mListView;
    private List<MsgInfo> mMsgInfos;
    private MessageAdapter mMessageAdapter;
    private SalesHelperAware mSalesHelperAware;

    public static void toActivity(Context context) {
        // Without a signed-in user, the login screen opens instead, along with a notice.
        if (TextUtils.isEmpty(LoginInfo.UID)) {
            LoginActivity.toActivity(context);
            Utils.toast(R.string.myinfo_not_login);
        } else {
            context.startActivity(new Intent(context, MessageActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // The helper is opened for the current UID, and getData looks it up again by the same UID.
        mSalesHelperAware = new SalesHelperAware(mContext, LoginInfo.UID);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        ((TextView) findViewById(R.id.topbar_title_tv)).setText(R.string.myinfo_message);
        findViewById(R.id.topbar_left_btn).setOnClickListener(mOnClickListener);
        // The adapter holds this same list, so getData fills it in place rather than replacing it.
        mMsgInfos = new ArrayList<MsgInfo>();
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setEmptyView(findViewById(R.id.empty_view));
        mMessageAdapter = new MessageAdapter(this, mMsgInfos);
        mListView.setAdapter(mMessageAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the conversation using the row's newest message, which identifies the
                // peer.
                ConversationActivity.toActivity(mContext, mMsgInfos.get(position).getOrmMsg());
            }
        });
        IM.getInstance().addIMListener(TAG, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getData();
    }

    /** Groups the stored messages by peer; the newest message of each peer stands for its row. */
    private void getData() {
        // The list is cleared first, so neither a reload nor a failed query leaves old rows
        // behind.
        mMsgInfos.clear();
        try {
            List<OrmMsg> ormMsgs = mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMsg()
                    .queryBuilder().orderBy(OrmMsg.POST_TIME, false).query();
            // LinkedHashMap keeps peers in the order of their newest message. For example, A at
            // time 3 unread, B at 2 read and A at 1 unread give row A (message 3, 2 unread)
            // followed by row B (0 unread).
            Map<String, MsgInfo> byPeer = new LinkedHashMap<String, MsgInfo>();
            Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
            for (OrmMsg ormMsg : ormMsgs) {
                if (!byPeer.containsKey(ormMsg.getObj_uid())) {
                    MsgInfo msgInfo = new MsgInfo();
                    msgInfo.setOrmMsg(ormMsg);
                    byPeer.put(ormMsg.getObj_uid(), msgInfo);
                    unread.put(ormMsg.getObj_uid(), 0);
                }
                // Every unread message counts, not just the newest one. The peer's entry already
                // exists because the block above runs first.
                if (!ormMsg.isRead())
                    unread.put(ormMsg.getObj_uid(), unread.get(ormMsg.getObj_uid()) + 1);
            }
            for (Map.Entry<String, MsgInfo> entry : byPeer.entrySet()) {
                entry.getValue().setUnReadCount(unread.get(entry.getKey()));
                mMsgInfos.add(entry.getValue());
            }
        } catch (SQLException e) {
            Logger.e(TAG, "getData:" + e);
        }
        // This runs even after a failed query, so the list then shows empty with the empty view.
        mMessageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSalesHelperAware.release();
        IM.getInstance().removeIMListener(TAG);
    }

    @Override
    public void onConnectionChanged(boolean connect) {

    }

    @Override
    public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
        getData();
    }

    @Override
    public void onMessageReceipt(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {

    }
}
