/*
 * Gives each tab fragment a stored root view and host activity, and turns resume and hidden
 * changes into one pair of onShow and onHidden hooks. onCreateView inflates nothing itself, so
 * mRootView must be set before this method is reached or it returns null.
 */
package com.ixberia.client.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the main screen's tabs. A subclass inflates mRootView and then calls
 * super.onCreateView, which runs initView. onShow and onHidden follow the tab being shown or hidden.
 */
public class FragmentBase extends Fragment {
    protected final String TAG = getClass().getSimpleName();
    protected View mRootView;
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initView();
        return mRootView;
    }

    protected void initView() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden tab is resumed along with its activity; skipping onShow here means only the
        // visible tab reacts.
        if (!isHidden()) {
            onShow();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onHidden();
        } else {
            onShow();
        }
    }

    protected void onShow() {
    }

    protected void onHidden() {
    }
}
