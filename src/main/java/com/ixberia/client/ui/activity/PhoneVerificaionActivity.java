/*
 * Runs the first step of a password reset. The user asks AVOSCloud to text a code to the typed
 * phone number, then enters the code, which is posted with that number to the server's verify
 * endpoint. When the JSON reply has no error text, the flow moves to ResetPasswdActivity with the
 * same number and this screen closes. The phone field links onClick and next, so the number
 * checked is the one the code was sent to.
 */
package com.ixberia.client.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixberia.client.R;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.Utils;

import org.apache.http.Header;
import org.json.JSONObject;

public class PhoneVerificaionActivity extends BaseActivity implements View.OnClickListener {
    private EditText mEditText_phone;
    private EditText mEditText_verification;
    private TextView tv_verification;
    private ProgressDialog mProgressDialog;
    private String phone;

    public static void toActivity(Context context) {
        Intent intent = new Intent(context, PhoneVerificaionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonever);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mProgressDialog = new ProgressDialog(this);
        // Set once here and reused for every verify request from this screen.
        mProgressDialog.setMessage(getString(R.string.mysend_del_tip));
        TextView tv_title = (TextView) findViewById(R.id.topbar_title_tv);
        tv_title.setText(R.string.reset_title);
        mEditText_phone = (EditText) findViewById(R.id.edit_phone);
        mEditText_verification = (EditText) findViewById(R.id.edit_ver);
        findViewById(R.id.tv_next).setOnClickListener(this);
        tv_verification = (TextView) findViewById(R.id.tv_verification);
        tv_verification.setOnClickListener(this);

    }


    /**
     * 下一步
     */
    private void next() {
        // phone is set in onClick when a code is requested. The number sent is the one the
        // code went to, even if the field was edited afterwards. With no code asked for on this
        // screen (say it was recreated), the field's number is sent.
        String ver = mEditText_verification.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            phone = mEditText_phone.getText().toString();
        }

        if (TextUtils.isEmpty(ver)) {
            Utils.toast(R.string.regist_hint_verification);
        } else {
            // Shown only once a code has been typed. onFinish closes it after either outcome.
            mProgressDialog.show();
            RequestParams params = new RequestParams();
            params.put("phone_num", phone);
            params.put("verify_code", ver);
            MRadarRestClient.post("https://api.classifieds.example/userresetpasswds/verifycode", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    // A successful HTTP reply can still report failure. A non-empty error string
                    // is shown as it is and the user stays on the screen. A missing error key
                    // defaults to "" and counts as success.
                    String error = response.optString("error", "");
                    if (TextUtils.isEmpty(error)) {
                        // The dialog is closed before leaving, because finish() follows. The
                        // onFinish dismiss afterwards does nothing, since dismiss checks
                        // isShowing.
                        dismiss();
                        ResetPasswdActivity.toActivity(mContext, phone);
                        finish();
                    } else {
                        Utils.toast(error);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Utils.toast(R.string.dofail);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the dialog nulled, callbacks that arrive after destruction find dismiss doing
        // nothing.
        mProgressDialog = null;
    }

    private void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_verification:
                // Saved before the empty check. An empty value stored here makes next fall back to
                // the field again.
                phone = mEditText_phone.getText().toString();
                if (!TextUtils.isEmpty(phone)) {
                    // Only a toast comes of the result. No state changes, so the user can ask for
                    // another code.
                    AVOSCloud.requestSMSCodeInBackgroud(phone, getString(R.string.app_name), "修改密码", 10, new RequestMobileCodeCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e != null) {
                                Utils.toast(getString(R.string.dofail) + "\n" + e.getMessage());
                            } else {
                                Utils.toast(R.string.regist_send_success);
                            }
                        }
                    });
                } else {
                    Utils.toast(R.string.regist_hint_phone);
                }


                break;

            case R.id.tv_next:
                next();
                break;
            default:
                break;

        }
    }
}
