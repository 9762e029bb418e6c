/*
 * Signs up a new user by phone. A code is texted through AVOSCloud, the typed code is checked
 * there, and only then is the account created on the server with the phone, the password and
 * UserUtils.getRegistRarea(). After a successful sign-up the app logs in at once with the same
 * phone and password, saves the reply through LoginInfo.saveLoginInfo and opens LoginInfoActivity.
 * One progress dialog covers both server calls, and its message changes from registering to
 * logging in between them.
 */
package com.ixberia.client.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.RequestMobileCodeCallback;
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

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText mEditText_phone;
    private EditText mEditText_password;
    private EditText mEditText_verification;
    private TextView tv_verification;
    private String phone;

    private ProgressDialog mProgressDialog;


    public static void toActivity(Context context) {
        MobclickAgent.onEvent(context, "register_account");
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        Button btn_left = (Button) findViewById(R.id.topbar_left_btn);
        btn_left.setOnClickListener(mOnClickListener);
        btn_left.setBackgroundResource(R.drawable.sel_send_back);

        mEditText_phone = (EditText) findViewById(R.id.edit_phone);
        mEditText_password = (EditText) findViewById(R.id.edit_password);
        mEditText_verification = (EditText) findViewById(R.id.edit_ver);
        findViewById(R.id.tv_register).setOnClickListener(this);
        tv_verification = (TextView) findViewById(R.id.tv_verification);
        tv_verification.setOnClickListener(this);
        mProgressDialog = new ProgressDialog(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_verification:
                // The number saved here is the one verifySMSCodeInBackground checks the code
                // against, and the one register_local creates the account for.
                phone = mEditText_phone.getText().toString();
                if (!TextUtils.isEmpty(phone)) {
                    // Only a toast comes of the result. The saved phone stays set whether or not
                    // sending succeeds.
                    AVOSCloud.requestSMSCodeInBackgroud(phone, getString(R.string.app_name), "短信验证注册", 10, new RequestMobileCodeCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                Utils.toast(R.string.regist_send_success);
                            } else {
                                Utils.toast(getString(R.string.dofail) + "\n" + e.getMessage());
                            }
                        }
                    });
                } else {
                    Utils.toast(R.string.regist_hint_phone);
                }
                break;
            case R.id.tv_register:
                // Only the code is checked for emptiness here. The password is not checked and
                // goes to the server as typed.
                String ver = mEditText_verification.getText().toString();
                // With no code asked for on this screen (say it was recreated), the field's number is checked.
                if (TextUtils.isEmpty(phone)) {
                    phone = mEditText_phone.getText().toString();
                }
                if (!TextUtils.isEmpty(ver)) {
                    // The server account is created only after AVOSCloud accepts this code for
                    // this number. A rejected code shows its error message and sends nothing to
                    // the server.
                    AVOSCloud.verifySMSCodeInBackground(ver, phone, new AVMobilePhoneVerifyCallback() {


                        @Override
                        public void done(AVException e) {
                            if (e != null) {
                                Utils.toast(getString(R.string.dofail) + "\n" + e.getMessage());
                            } else {
                                register_local();

                            }
                        }
                    });
                } else {
                    Utils.toast(R.string.regist_hint_verification);
                }
                break;
        }
    }

    /**
     * Posts the new account. On failure it closes the dialog. On success it keeps the dialog open
     * and goes straight on to login.
     */
    private void register_local() {
        mProgressDialog.setMessage(getResources().getString(R.string.register_registing));
        mProgressDialog.show();
        // These are final so the response handler can pass the same values on to login. The phone
        // is the verified number, not the field, which may have been edited since.
        final String phone = this.phone;
        final String password = mEditText_password.getText().toString();


        RequestParams params = new RequestParams();
        params.put("phone_num", phone);
        params.put("passwd", password);
        params.put("rarea",UserUtils.getRegistRarea());
        MRadarRestClient.post("https://api.classifieds.example/useregisters", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e(TAG, "on fail:" + responseString);
                Utils.toast(R.string.register_fail);
                // Closing the dialog here ends the flow, and the user stays on the form to try
                // again.
                mProgressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.e(TAG, responseString);

                Utils.toast(R.string.register_success);
                // The dialog stays open while the login request runs. Only the login handlers
                // close it.
                mProgressDialog.setMessage(getResources().getString(R.string.register_logining));
                login(phone, password);
            }
        });
    }

    /**
     * Logs in with the credentials that were just registered, so the user does not have to type
     * them again.
     */
    private void login(String phone, String password) {
        RequestParams params = new RequestParams();
        params.put("phone_num", phone);
        params.put("passwd", password);
        MRadarRestClient.post("https://api.classifieds.example/userlogins/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                mProgressDialog.dismiss();
                // The screen moves on and closes only when saveLoginInfo accepts the reply.
                // Otherwise the dialog is already closed and the user stays here without a
                // message.
                if (LoginInfo.saveLoginInfo(response)) {
                    LoginInfoActivity.toActivity(mContext);
                    finish();
                }
                Logger.e(TAG, "onSuccess1:" + response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Registration has already succeeded at this point. A failed login shows only the
                // generic failure toast.
                Utils.toast(R.string.dofail);
                mProgressDialog.dismiss();
            }
        });
    }
}
