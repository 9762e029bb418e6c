/*
 * Shows the signed-in user's own message-board comments in a list, fetched once from a REST
 * endpoint, and opens the linked commodity when a row is tapped. initView builds the views and the
 * list that the adapter reads. getData fills that list through an async request: the success
 * callback appends rows, the failure callback shows a toast, and onFinish hides the progress
 * dialog. When nothing has loaded, onFinish shows an empty view, and tapping it repeats the
 * request.
 */
package com.ixberia.client.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.MessageAdapter;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.model.MsgInfo;
import com.ixberia.client.ui.view.PullUpRefreshListView;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements
        PullUpRefreshListView.PullToLoadMoreListener {

    private PullUpRefreshListView mPullUpRefreshListView;
    private List<MsgInfo> mMsgInfos;
    private ProgressDialog mProgressDialog;
    private MessageAdapter mMessageAdapter;
    private TextView tv_title;
    private View empty_view;

    /**
     * A user with no UID is sent to the login screen instead; otherwise the "check_comments"
     * analytics event is logged before the screen opens.
     */
    public static void toActivty(Context context) {
        if (TextUtils.isEmpty(LoginInfo.UID))
            LoginActivity.toActivity(context);
        else {
            MobclickAgent.onEvent(context, "check_comments");
            Intent intent = new Intent(context, CommentActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initView();
        getData();
    }

    @Override
    protected void initView() {
        super.initView();
        // This list instance is handed to the adapter below, so getData only appends to it and
        // notifies; assigning a new list here later would leave the adapter showing the old one.
        mMsgInfos = new ArrayList<MsgInfo>();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.common_load_more));
        empty_view = findViewById(R.id.empty_view);
        // The empty view stays hidden until a request finishes with zero items; tapping it reruns
        // getData.
        empty_view.setVisibility(View.GONE);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();

            }
        });

        findViewById(R.id.topbar_left_btn).setOnClickListener(mOnClickListener);
        tv_title = (TextView) findViewById(R.id.topbar_title_tv);
        tv_title.setText(R.string.comment_title);
        mPullUpRefreshListView = (PullUpRefreshListView) findViewById(R.id.pulluplistview);
        mPullUpRefreshListView.setOnLoadMoreListener(this);
        mMessageAdapter = new MessageAdapter(this, mMsgInfos);
        mPullUpRefreshListView.setAdapter(mMessageAdapter);
        mPullUpRefreshListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // Positions beyond the loaded items are ignored, so only a row backed by
                        // mMsgInfos opens a commodity, keyed by that message's id.
                        if (position < 0
                                || position > (mMsgInfos.size() - 1))
                            return;
                        CommodityInfoActivity.toActivity(
                                mContext,
                                mMsgInfos.get(position).getOrmMsg()
                                        .getMsgId());

                    }
                });


    }

    @Override
    public void onLoadMore(PullUpRefreshListView refreshView) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the field null, dismiss() does nothing when a request ends after the screen is
        // gone. A dialog still showing is closed first.
        dismiss();
        mProgressDialog = null;
    }

    /**
     * The null and isShowing checks let this run from both onDestroy and a late onFinish, in
     * either order.
     */
    private void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Hides the empty view and shows the dialog, then issues a GET with no parameters. onSuccess
     * parses the response into MsgInfo items and appends them. onFailure shows a generic failure
     * toast. onFinish runs after either one and decides on the empty view from the list's size.
     */
    private void getData() {
        empty_view.setVisibility(View.GONE);
        mProgressDialog.show();
        MRadarRestClient.get("https://api.market-service.example/messageboards/viewbyself", null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        mMsgInfos.addAll(MsgInfo.parseJsonComment(response));
                        mMessageAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Utils.toast(R.string.dofail);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismiss();
                        // This is checked after the callbacks have run, so a failed first request
                        // leaves zero items and shows the retry view.
                        if (mMsgInfos.size() == 0)
                            empty_view.setVisibility(View.VISIBLE);
                    }
                });
    }

}
