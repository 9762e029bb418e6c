/*
 * Resets the password for a phone number handed in by the caller. toActivity stores the number as
 * the "phone" extra, and initView reads it back along with the two password fields. Tapping the
 * reset view runs reset, which checks the input locally and only then sends a PUT with phone_num
 * and new_passwd. A progress dialog stays up until the request ends, and the screen closes only
 * when the request succeeds.
 */
package com.ixberia.client.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixberia.client.R;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.Utils;

import org.apache.http.Header;

public class ResetPasswdActivity extends BaseActivity implements View.OnClickListener {

    private ProgressDialog mProgressDialog;

    private EditText mEditText_password1, mEditText_password2;
    private String phone;

    /**
     * Callers must pass the phone number here, because initView reads the "phone" extra and reset
     * sends it unchanged.
     */
    public static void toActivity(Context context,String phone) {
        Intent intent = new Intent(context, ResetPasswdActivity.class);
        intent.putExtra("phone", phone);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpasswd);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // The dialog is created once per screen and reused by every reset attempt.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(this.getString(R.string.mysend_del_tip));

        phone = getIntent().getStringExtra("phone");
        mEditText_password1 = (EditText) findViewById(R.id.edit_pasword1);
        mEditText_password2 = (EditText) findViewById(R.id.edit_pasword2);
        findViewById(R.id.tv_reset).setOnClickListener(this);

    }

    private void reset() {
        String password1 = mEditText_password1.getText().toString();
        String password2 = mEditText_password2.getText().toString();
        // An empty field stops here with a toast, before any length or match check.
        if (TextUtils.isEmpty(password1) || TextUtils.isEmpty(password2)) {
            Utils.toast(R.string.regist_hint_password);
            return;
        }
        // The accepted length is 6 to 15 characters inclusive: "abcdef" (6) passes, while a
        // 16-character entry fails the >= 16 test.
        if (password1.length() < 6 || password1.length() >= 16 || password2.length() < 6 || password2.length() >= 16) {
            Utils.toast(R.string.regist_hint_password_length);
            return;
        }
        // Mismatched entries only show a toast, and no request is sent.
        if (!password1.equals(password2)) {
            Utils.toast(R.string.regist_tip_eq);
        } else {

            // Shown before the request starts and dismissed in onFinish, which runs after either
            // success or failure.
            mProgressDialog.show();

            RequestParams params = new RequestParams();
            params.put("phone_num", phone);
            params.put("new_passwd", password1);

            MRadarRestClient.put("https://api.service.example/userresetpasswds/resetbyverifycode", params, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Logger.e(TAG, "on fail:" + responseString);

                    Utils.toast(R.string.dofail);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Logger.e(TAG, "on success:" + responseString);
                    Utils.toast(R.string.dosuccess);
                    // The screen closes only on success; after a failure the user stays here and
                    // can retry.
                    finish();

                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    mProgressDialog.dismiss();
                }

            });
        }
    }

    @Override
    public void onClick(View view) {
        // Only the reset view is wired to this listener; any other id is ignored.
        switch (view.getId()) {
            case R.id.tv_reset:
                reset();
                break;
        }
    }
}
