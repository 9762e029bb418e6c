/*
 * Signs the user in either with a phone number and password, or with a Sina Weibo or QQ account
 * obtained through ShareSDK and then exchanged with the server for a local session. Password login
 * posts straight to the server and closes once the reply is stored. Third-party login runs in
 * steps: onClick asks the platform for the user, and the platform callbacks post a message to
 * mHandler. The handler then calls login_local on the UI thread, and when the stored name is empty
 * or long, updateInfo pushes the platform profile before the screen closes. One progress dialog is
 * shared by every step and is shown and dismissed along the way.
 */
package com.ixberia.client.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.ixberia.client.utils.UserUtils;
import com.ixberia.client.utils.Utils;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    private EditText mEditText_phone;
    private EditText mEditText_password;
    private ProgressDialog mProgressDialog;
    private Button btn_right;
    /**
     * Set in onComplete before the login message is sent, so updateInfo can read it when the
     * platform is QQ.
     */
    private String qq_icon;
    /**
     * Runs platform callbacks on the thread that created it, the UI thread, where dialogs and
     * toasts can be touched. Every message dismisses the dialog first. A what of 1 carries the
     * Platform and continues to login_local, 2 carries an error text, and 3 means the user
     * cancelled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mProgressDialog.dismiss();
            switch (msg.what) {
                case 1:
                    Platform platform = (Platform) msg.obj;
                    login_local(platform);
                    break;
                case 2:
                    Utils.toast(getResources().getString(R.string.oauth_fail) + msg.obj.toString());
                    break;
                case 3:
                    Utils.toast(R.string.oauth_cancel);
                    break;
            }
        }

    };

    public static void toActivity(Context mContext) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }
    @Override
	protected void onResume() {
		super.onResume();
		// Closes the screen whenever it returns to the front with a user id already stored, for
		// example after a login finished on another screen.
		if(!TextUtils.isEmpty(LoginInfo.UID)){
    		finish();
    	}
	}
    @Override
    protected void initView() {
        super.initView();
        // The left button uses the listener inherited from BaseActivity, not this class's onClick.
        findViewById(R.id.topbar_left_btn).setOnClickListener(mOnClickListener);
        btn_right = (Button) findViewById(R.id.topbar_right_btn);
        btn_right.setOnClickListener(this);
        btn_right.setText(R.string.login_regist);
        btn_right.setVisibility(View.VISIBLE);
        mEditText_phone = (EditText) findViewById(R.id.edit_phone);
        mEditText_password = (EditText) findViewById(R.id.edit_password);
        findViewById(R.id.tv_login).setOnClickListener(this);
        findViewById(R.id.tv_change_password).setOnClickListener(this);
        findViewById(R.id.tv_sina).setOnClickListener(this);
        findViewById(R.id.tv_qq).setOnClickListener(this);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.register_logining));

    }

    private void login() {
        final String phone_number = mEditText_phone.getText().toString();
        final String password = mEditText_password.getText().toString();
        // Both fields must be non-empty. Otherwise no request is made and a toast asks for them.
        if (!TextUtils.isEmpty(phone_number) && !TextUtils.isEmpty(password)) {
            mProgressDialog.show();
            final RequestParams params = new RequestParams();
            params.put("phone_num", phone_number);
            params.put("passwd", password);
            MRadarRestClient.post("https://api.appserver.example/userlogins/login", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.e(TAG, "on success:" + response.toString());
                    // The screen closes only when saveLoginInfo accepts the reply; otherwise it
                    // stays open with no message.
                    if (LoginInfo.saveLoginInfo(response)) {
                        finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.e(TAG, "on fail:" + responseString);
                    Utils.toast(R.string.dofail);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Logger.e(TAG, "on fail:" + errorResponse);
                    Utils.toast(R.string.dofail);

                }

                // Dismisses the dialog after both success and failure.
                @Override
                public void onFinish() {
                    super.onFinish();
                    mProgressDialog.dismiss();
                }

            });
        } else {
            Utils.toast(R.string.register_empty);
        }
    }

    /**
     * Exchanges the platform's user id for a session on the server. Platform id 1 is sent as
     * weibo, and every other id as qq.
     */
    private void login_local(final Platform platform) {
        mProgressDialog.show();
        final String url = "https://api.appserver.example/userauths/login";
        RequestParams params = new RequestParams();
        params.put("openid", platform.getDb().getUserId());
        params.put("from", platform.getId() == 1 ? "weibo" : "qq");
        MRadarRestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.e(TAG, "on success:" + response);
                // The result of saving is ignored here; the name check below decides the next step
                // from whatever LoginInfo now holds.
                LoginInfo.saveLoginInfo(response);
                // An empty name, or one longer than 10 characters (11 characters, for example),
                // triggers a profile update from the platform data. In that case the dialog stays
                // up until updateInfo finishes.
                if (TextUtils.isEmpty(LoginInfo.NAME) || LoginInfo.NAME.length() > 10) {
                    updateInfo(platform);
                } else {
                    mProgressDialog.dismiss();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.e(TAG, "errorResponse:" + errorResponse);
                mProgressDialog.dismiss();
                Utils.toast(R.string.dofail);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mProgressDialog.dismiss();
                Utils.toast(R.string.dofail);
            }

        });

    }

    /**
     * Sends the avatar, the registration area, the name and the gender from the platform account
     * with a PUT. For QQ the avatar is the url saved in onComplete; other platforms use their
     * stored icon.
     */
    private void updateInfo(Platform platform) {
        String url = "https://api.appserver.example/userprofiles";
        RequestParams params = new RequestParams();
        if(platform.getName().equals(QQ.NAME)){
            params.put("portrait_img_path", qq_icon);
        } else {
            params.put("portrait_img_path", platform.getDb().getUserIcon());
        }
        params.put("now_area", UserUtils.getRegistRarea());
        params.put("uname", platform.getDb().getUserName());
        params.put("sex", platform.getDb().getUserGender());
        MRadarRestClient.put(url, params, new TextHttpResponseHandler() {

            // On failure the dialog closes but the screen stays open, while the session stored by
            // login_local remains in LoginInfo.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e(TAG, "onFailure:" + responseString);
                mProgressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String result) {
                Logger.e(TAG, "result:" + result);
                Utils.toast(R.string.dosuccess);
                // A reply that is not valid JSON is logged and skipped, and the screen still
                // closes.
                try {
                    JSONObject json = new JSONObject(result);
                    LoginInfo.updataInfo(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mProgressDialog.dismiss();
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Stays null for the buttons that only navigate, so the ShareSDK step below runs only for
        // Sina and QQ.
        Platform platform = null;
        switch (v.getId()) {
            case R.id.tv_login:
                login();
                break;
            case R.id.tv_change_password:
                PhoneVerificaionActivity.toActivity(this);
                break;
            case R.id.tv_sina:
            	MobclickAgent.onEvent(mContext, "login_sina");
                platform = ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
                break;
            case R.id.tv_qq:
            	MobclickAgent.onEvent(mContext, "login_qq");
                platform = ShareSDK.getPlatform(getApplicationContext(), QQ.NAME);
                break;
            case R.id.topbar_right_btn:
                RegisterActivity.toActivity(this);
                break;
        }
        if (platform != null) {
            // showUser(null) asks the platform for the user's profile. The answer arrives in
            // onComplete, onError or onCancel, and mHandler closes the dialog shown here.
            mProgressDialog.show();
            platform.setPlatformActionListener(this);
            platform.showUser(null);
        }
    }
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        if(platform.getName().equals(QQ.NAME)){
            qq_icon =result.get("figureurl_qq_2").toString();
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = platform;
        mHandler.sendMessage(msg);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("onComplete1111111111111:\n");
        strBuilder.append(result.size()+"\n");
        strBuilder.append(platform.getDb().getUserName()+"\n");
        strBuilder.append(platform.getDb().getUserGender()+"\n");
        strBuilder.append(platform.getDb().getUserIcon()+"\n");
        strBuilder.append(result.toString()+"\n");
        Logger.e(TAG, strBuilder.toString());
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        String message = "";
        // A missing throwable becomes unknow, and a null message becomes an empty string so the
        // handler can call toString on msg.obj.
        if (throwable == null) {
            message = "unknow";
        } else {
            message = throwable.getMessage();
        }
        Logger.e(TAG, "ERROR:" + message);
        Message msg = new Message();
        msg.what = 2;
        msg.obj = message == null ? "" : message;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Cancellation carries no object; the handler only dismisses the dialog and shows a toast.
        mHandler.sendEmptyMessage(3);
    }

}
