/*
 * Wraps a full-screen PopupWindow with feedback and logout actions and ties a shading view's
 * visibility to it. Every click, including the background and cancel, ends in dismiss. The
 * window's own dismiss listener hides the shader before calling the caller's listener, so the
 * shader is hidden however the popup closes.
 */
package com.ixberia.client.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.ixberia.client.R;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ui.activity.FeedBackAtivity;

/**
 * Settings popup of my page: send feedback, log out. Like PopupWindowPhoto it shows the shader while
 * open; the listener set by the caller runs after it closes.
 */
@SuppressWarnings("deprecation")
public class SettingPop implements View.OnClickListener, PopupWindow.OnDismissListener {

    private Context mContext;
    private View view_shader;
    private PopupWindow pop;
    private PopupWindow.OnDismissListener mListener;

    public SettingPop(Context context, View view_shader) {
        mContext = context;
        this.view_shader = view_shader;
        View view = LayoutInflater.from(context).inflate(R.layout.pop_setting, null);
        // The window is focusable, so it receives key events such as back while it is open.
        pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        pop.setAnimationStyle(R.style.AnimationFade);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOnDismissListener(this);

        // The root layout also takes clicks, so a tap anywhere outside the buttons closes the
        // popup.
        view.findViewById(R.id.linear).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_feedback).setOnClickListener(this);
        View btn_logout = view.findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
        // Checked once, at construction; a popup kept across a login change still shows the logout
        // state it had when built.
        btn_logout.setVisibility(TextUtils.isEmpty(LoginInfo.UID) ? View.GONE : View.VISIBLE);
    }

    public void setListener(PopupWindow.OnDismissListener listener) {
        mListener = listener;
    }

    public void show() {
        view_shader.setVisibility(View.VISIBLE);
        pop.showAtLocation(view_shader, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onDismiss() {
        view_shader.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_feedback:
                FeedBackAtivity.toActivity(mContext);
                break;
            case R.id.btn_logout:
                // Only the stored login is cleared here; the popup then closes as it does on any
                // other click.
                LoginInfo.clearLoginInfo();
                break;
        }
        pop.dismiss();
    }
}
