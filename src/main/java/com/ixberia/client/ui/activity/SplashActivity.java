/*
 * Shows the sign-in choices: Sina Weibo, QQ, register, or skip straight to the main screen. If a
 * stored UID exists, it hides all four and opens the main screen after one second instead. The
 * ShareSDK callbacks onComplete, onError and onCancel do not act directly; they post messages 1–3
 * to mHandler, which dismisses the progress dialog first. Message 1 starts login_local, which
 * exchanges the platform user id with the server and stores the reply in LoginInfo. It then opens
 * MainFragmentActivity, going through updateInfo first when the stored name needs replacing;
 * qq_icon, captured in onComplete, is what updateInfo sends as the QQ portrait.
 */
package com.ixberia.client.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.ScreenUtils;
import com.ixberia.client.utils.UserUtils;
import com.ixberia.client.utils.Utils;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    /**
     * Shown for the platform sign-in and the server calls. Each handler message dismisses it, and
     * so do the failure and finish paths of both requests.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set from the QQ user map in onComplete and sent by updateInfo as the portrait path. It stays
     * null until a QQ sign-in has completed.
     */
    private String qq_icon;
    private View view_qq;
    private View view_register;
    private View view_sina;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        ScreenUtils.initScreen(this);
        initView();
    }

    @Override
    protected void initView() {

        super.initView();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.register_logining));

        findViewById(R.id.tv_top).setOnClickListener(this);
        view_sina = findViewById(R.id.linear_sina);
        view_sina.setOnClickListener(this);
        view_qq = findViewById(R.id.linear_qq);
        view_qq.setOnClickListener(this);
        view_register = findViewById(R.id.tv_register);
        view_register.setOnClickListener(this);

        if (!Utils.isNetworkEnable(this)) {
            Utils.toast(R.string.splash_network_tips);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-empty LoginInfo.UID counts as an existing login. This runs on every resume, so
        // coming back to this screen repeats the hide-and-forward.
        if (!TextUtils.isEmpty(LoginInfo.UID)) {

            view_sina.setVisibility(View.GONE);
            view_qq.setVisibility(View.GONE);
            findViewById(R.id.tv_top).setVisibility(View.GONE);
            view_register.setVisibility(View.GONE);

            // The forward goes through mHandler as message 4 rather than starting the activity
            // here. That keeps it cancellable by onPause, which clears the handler's queue.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mHandler.sendEmptyMessage(4);
                }
            }, 1000);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The forward waiting in the handler is dropped; onResume posts it again.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {

        // plat stays null for the register and skip buttons, so the sign-in block below only runs
        // for the two platform buttons.
        Platform plat = null;

        Intent intent;

        switch (v.getId()) {
            case R.id.linear_sina:// 使用新浪微博登录

                MobclickAgent.onEvent(mContext, "login_sina");
                plat = ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
                break;
            case R.id.linear_qq:// 使用QQ登录

                MobclickAgent.onEvent(mContext, "login_qq");
                plat = ShareSDK.getPlatform(getApplicationContext(), QQ.NAME);
                break;
            case R.id.tv_register:
                RegisterActivity.toActivity(this);
                break;
            case R.id.tv_top:
                intent = new Intent(mContext, MainFragmentActivity.class);
                mContext.startActivity(intent);
                finish();
                break;
        }

        // The listener must be set before showUser, otherwise the platform's result would not
        // reach onComplete, onError or onCancel of this activity.
        if (plat != null) {
            mProgressDialog.show();
            plat.setPlatformActionListener(this);
            plat.showUser(null);
        }
    }


    /**
     * Posts the platform user id as openid and saves the JSON reply with LoginInfo.saveLoginInfo.
     * The name check that follows reads the values just saved.
     */
    private void login_local(final Platform platform) {
        mProgressDialog.show();

        RequestParams params = new RequestParams();
        params.put("openid", platform.getDb().getUserId());
        // Platform id 1 is sent as "weibo" and any other id as "qq"; only the Sina Weibo and QQ
        // buttons reach this call.
        params.put("from", platform.getId() == 1 ? "weibo" : "qq");

        MRadarRestClient.post("https://api.service.example/userauths/login", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Logger.e(TAG, "on success:" + response);

                LoginInfo.saveLoginInfo(response);

                // An empty stored name, or one longer than 10 characters, is replaced with the
                // platform profile. For example, an 11-character name goes through updateInfo,
                // while a 10-character name opens the main screen directly.
                if (TextUtils.isEmpty(LoginInfo.NAME) || LoginInfo.NAME.length() > 10) {
                    updateInfo(platform);
                } else {
                    mProgressDialog.dismiss();
                    Intent intent = new Intent(mContext, MainFragmentActivity.class);
                    mContext.startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                Utils.toast(R.string.dofail);
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Sends the platform's name, gender and portrait, plus the registration area from UserUtils,
     * as a profile update. For QQ the portrait is qq_icon rather than the platform database icon.
     */
    private void updateInfo(final Platform platform) {

        mProgressDialog.show();

        RequestParams params = new RequestParams();
        if (platform.getName().equals(QQ.NAME)) {
            params.put("portrait_img_path", qq_icon);
        } else {
            params.put("portrait_img_path", platform.getDb().getUserIcon());
        }
        params.put("now_area", UserUtils.getRegistRarea());
        params.put("uname", platform.getDb().getUserName());
        params.put("sex", platform.getDb().getUserGender());

        MRadarRestClient.put("https://api.service.example/userprofiles", params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                Logger.e(TAG, "onFailure:" + responseString);

                // On failure only the dialog closes. The user stays on this screen with the
                // buttons still available and sees no toast.
                mProgressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                Logger.e(TAG, "result:" + responseString);
                Utils.toast(R.string.dosuccess);

                // A reply that cannot be parsed is only logged; the main screen still opens.
                try {
                    JSONObject object = new JSONObject(responseString);
                    LoginInfo.updataInfo(object);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(mContext, MainFragmentActivity.class);
                mContext.startActivity(intent);
                finish();
            }

            // onFinish closes the dialog after either outcome.
            @Override
            public void onFinish() {
                super.onFinish();
                mProgressDialog.dismiss();
            }

        });

    }


    /**
     * Message codes: 1 is a completed sign-in with the Platform in obj, 2 an error with its text
     * in obj, 3 a cancel, 4 the delayed forward. The dialog is dismissed before the code is
     * examined, so every message closes it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            mProgressDialog.dismiss();
            super.handleMessage(msg);
            Platform platform;
            switch (msg.what) {
                case 1:// 成功

                    platform = (Platform) msg.obj;
                    login_local(platform);
                    break;
                case 2:// 失败

                    // obj is a String here; onError substitutes "" for a null message, so toString
                    // has a value to append.
                    Utils.toast(getResources().getString(R.string.oauth_fail) + msg.obj.toString());
                    break;
                case 3:// 取消

                    Utils.toast(R.string.oauth_cancel);
                    break;
                case 4:// 启动到主菜单

                    Intent intent = new Intent(mContext, MainFragmentActivity.class);
                    mContext.startActivity(intent);
                    finish();

                    break;
            }

        }
    };

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> map) {

        Logger.e(TAG,
                "onComplete11111:" + map.size() + "\n"
                        + platform.getDb().getUserName() + "\n" + platform.getDb().getUserGender() + "\n"
                        + platform.getDb().getUserIcon() + "\n" + map.toString());

        if (platform.getName().equals(QQ.NAME)) {
            // Kept for updateInfo, which uses this URL instead of the platform database icon for
            // QQ.
            qq_icon = map.get("figureurl_qq_2").toString();
        }

        // Hands the platform to mHandler as message 1, so login_local runs from the handler's
        // queue rather than inside this callback.
        Message message = new Message();
        message.obj = platform;
        message.what = 1;
        mHandler.sendMessage(message);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {

        String exception;

        // A null throwable gives the text "unknow"; a throwable whose message is null gives ""
        // through the check below.
        if (throwable == null) {
            exception = "unknow";
        } else {
            exception = throwable.getMessage();
        }

        Message message = new Message();
        message.what = 2;
        message.obj = exception == null ? "" : exception;
        mHandler.sendMessage(message);

    }

    @Override
    public void onCancel(Platform platform, int action) {
        mHandler.sendEmptyMessage(3);
    }

}
