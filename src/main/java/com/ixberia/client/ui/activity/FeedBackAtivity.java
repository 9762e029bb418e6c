/*
 * Collects feedback text plus an optional contact and submits them through the Umeng feedback
 * agent. send() checks the text and writes the contact into the agent's user info. A worker thread
 * then uploads the user info and adds the text to the default conversation. The worker signals
 * mHandler, which calls sync() on the main thread, and a successful upload of the reply closes the
 * screen.
 */
package com.ixberia.client.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;
import com.ixberia.client.R;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedBackAtivity extends BaseActivity implements View.OnClickListener {


    /**
     * Created in onCreate right after initView; send() is reached only through a button click,
     * which happens after that.
     */
    private FeedbackAgent mFeedbackAgent;
    private Conversation mComversation;
    private EditText mEditText_content;
    private EditText mEditText_phone;
    private TextView tv_title;
    private Button btn_right;

    public static void toActivity(Context context) {
        Intent intent = new Intent(context, FeedBackAtivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
        mFeedbackAgent = new FeedbackAgent(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.e(TAG, "onNewIntent");
    }

    private void send() {
        // Only an empty string is rejected; the text is not trimmed, so whitespace alone counts as
        // content.
        final String content = mEditText_content.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Utils.toast(R.string.feedback_not_null);
            return;
        }
        UserInfo info = mFeedbackAgent.getUserInfo();
        if (info == null)
            info = new UserInfo();
        // An existing contact map is reused, so other keys are kept, while "plain" is overwritten
        // with the phone field, even when that field is empty.
        Map<String, String> contact = info.getContact();
        if (contact == null)
            contact = new HashMap<String, String>();
        final String contact_info = mEditText_phone.getText().toString();
        contact.put("plain", contact_info);
        info.setContact(contact);
        mFeedbackAgent.setUserInfo(info);
        // The agent calls run on this thread; mComversation is assigned here before the handler
        // message is sent, and sync() depends on that.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = mFeedbackAgent.updateUserInfo();
                mComversation = mFeedbackAgent.getDefaultConversation();
                mComversation.addUserReply(content);
                Logger.e(TAG, "result:" + result);
                // Hands off to the main thread, where sync() shows toasts and may call finish().
                mHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Created while the activity is being constructed, so it is bound to the main looper; the
     * message's contents are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sync();
        }
    };

    /**
     * Sends the pending reply. Only onSendUserReply shows the success toast and closes the screen;
     * replies from developers are only logged.
     */
    private void sync() {
        Utils.toast(R.string.regist_sending);
        mComversation.sync(new SyncListener() {

            @Override
            public void onSendUserReply(List<Reply> replyList) {
                Logger.e(TAG, "onSendUserReply");
                Utils.toast(R.string.feedback_success);
                finish();
            }

            @Override
            public void onReceiveDevReply(List<Reply> replyList) {
                Logger.e(TAG, "onReceiveDevReply");
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        tv_title = (TextView) findViewById(R.id.topbar_title_tv);
        tv_title.setText(R.string.setting_feedback);
        btn_right = (Button) findViewById(R.id.topbar_right_btn);
        btn_right.setOnClickListener(this);
        // The right top-bar button is the only way to submit; onClick handles no other view.
        btn_right.setText("提交");
        btn_right.setVisibility(View.VISIBLE);
        mEditText_content = (EditText) findViewById(R.id.edit_content);
        mEditText_phone = (EditText) findViewById(R.id.edit_phone);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.topbar_right_btn:
                send();
                break;
        }

    }
}
