/*
 * Edits the signed-in user's name and avatar. initView fills the form from LoginInfo. Tapping the
 * avatar opens PopupWindowPhoto; its result arrives in onActivityResult under
 * PopupWindowPhoto.PHOTO and is uploaded, and the returned URL replaces mIconUrl. save sends the
 * trimmed name with mIconUrl, and only a reply that parses updates LoginInfo and closes the
 * screen. One ProgressDialog is shown during each request and dismissed in onFinish.
 */
package com.ixberia.client.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.ixberia.client.R;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ui.view.PopupWindowPhoto;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.Utils;
import com.ixberia.client.utils.WDUrl;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My profile: shows and changes the name and the avatar. A picked avatar is uploaded at once; the
 * save button stores name and avatar on the server and keeps the reply in LoginInfo.
 */
public class LoginInfoActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_user;
    private EditText mEditText_name;
    private View view_shader;
    private ProgressDialog mProgressDialog;
    /**
     * This is the avatar URL that save sends. It starts as LoginInfo.ICON and changes only after a
     * successful upload, so a failed upload leaves the previous avatar in place.
     */
    private String mIconUrl;

    public static void toActivity(Context context) {
        Intent intent = new Intent(context, LoginInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logininfo);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        findViewById(R.id.topbar_left_btn).setOnClickListener(mOnClickListener);
        ((TextView) findViewById(R.id.topbar_title_tv)).setText(R.string.logininfo_title);
        Button btn_right = (Button) findViewById(R.id.topbar_right_btn);
        btn_right.setText(R.string.logininfo_save);
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setOnClickListener(this);
        iv_user = (ImageView) findViewById(R.id.iv_user);
        iv_user.setOnClickListener(this);
        mEditText_name = (EditText) findViewById(R.id.edit_name);
        view_shader = findViewById(R.id.view_shader);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.mysend_del_tip));

        mIconUrl = LoginInfo.ICON;
        mEditText_name.setText(LoginInfo.NAME);
        // With no stored avatar, the image view keeps its layout default.
        if (!TextUtils.isEmpty(mIconUrl)) {
            ImgUtils.display(iv_user, mIconUrl);
        }
    }

    @Override
    public void onClick(View v) {
        // The top bar's left button has BaseActivity's listener, so only the avatar and the save
        // button reach this method.
        switch (v.getId()) {
            case R.id.iv_user:
                new PopupWindowPhoto(this, view_shader).show();
                break;
            case R.id.topbar_right_btn:
                save();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and empty results are ignored.
        if (requestCode != PopupWindowPhoto.PHOTO || resultCode != RESULT_OK || data == null) {
            return;
        }
        String path;
        // A picked image comes back as a Uri and is resolved to a file path. Otherwise the Bitmap
        // in the "data" extra is first written to a file, so both cases upload from a path.
        if (data.getData() != null) {
            path = Utils.getImgPathFromUri(data.getData(), this);
        } else {
            path = ImgUtils.savaBmp((Bitmap) data.getParcelableExtra("data"));
        }
        // An empty path means neither way produced a file, so nothing is uploaded.
        if (!TextUtils.isEmpty(path)) {
            upload(path);
        }
    }

    private void upload(final String path) {
        RequestParams params = new RequestParams();
        try {
            // If the file cannot be opened, this fails before any request is made or the dialog
            // appears.
            params.put("file", new File(path));
        } catch (FileNotFoundException e) {
            Utils.toast(R.string.logininfo_upload_img_failed);
            return;
        }
        mProgressDialog.show();
        MRadarRestClient.post(WDUrl.UPLOAD_IMG_USER, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                // The reply is read as a JSON array whose first element is the new URL. A missing
                // or empty first element counts as a failure.
                String url = response.optString(0, "");
                if (TextUtils.isEmpty(url)) {
                    Utils.toast(R.string.logininfo_upload_img_failed);
                } else {
                    mIconUrl = url;
                    // The local file is shown rather than the URL, so no download is needed.
                    ImgUtils.display(iv_user, path);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e(TAG, "upload fail:" + responseString);
                Utils.toast(R.string.logininfo_upload_img_failed);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.e(TAG, "upload fail:" + errorResponse);
                Utils.toast(R.string.logininfo_upload_img_failed);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mProgressDialog.dismiss();
            }
        });
    }

    private void save() {
        String name = mEditText_name.getText().toString().trim();
        // The check comes after trimming, so a name of only spaces is rejected without a request.
        if (TextUtils.isEmpty(name)) {
            Utils.toast(R.string.edit_not_empty);
            return;
        }
        mProgressDialog.show();
        RequestParams params = new RequestParams();
        params.put("uname", name);
        params.put("portrait_img_path", mIconUrl);
        MRadarRestClient.put(WDUrl.UPLOAD_USER_INFO, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e(TAG, "onFailure:" + responseString);
                Utils.toast(R.string.dofail);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // Only a reply that parses as a JSON object updates LoginInfo and closes the
                    // screen. On a parse error the screen stays open with the edits intact.
                    LoginInfo.updataInfo(new JSONObject(responseString));
                    Utils.toast(R.string.dosuccess);
                    finish();
                } catch (JSONException e) {
                    Utils.toast(R.string.dofail);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mProgressDialog.dismiss();
            }
        });
    }
}
