/*
 * Shared base for the app's activities. onCreate sets mContext and registers the activity with
 * App, onDestroy removes it, and subclasses call initView after setting their layout.
 */
package com.ixberia.client.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ixberia.client.base.App;

/**
 * Base of the app's screens: registers with App while alive, and gives the top bar's back button
 * a listener that closes the screen.
 */
public class BaseActivity extends Activity {
    /**
     * getClass returns the subclass, so each screen logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * This stays null until onCreate runs.
     */
    protected Context mContext;

    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        App.getInstance().addActivity(this);
    }

    /**
     * Looks up and binds the screen's views once its layout is set.
     */
    protected void initView() {
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
