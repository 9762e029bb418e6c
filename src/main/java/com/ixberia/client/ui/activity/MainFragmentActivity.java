/*
 * Hosts three tab fragments in R.id.main_content. showTab switches between them, hiding the
 * current one and showing or adding the chosen one in a single transaction. mCurrent and the tabs'
 * selected state always change together. This activity registers with App itself because it
 * extends FragmentActivity rather than BaseActivity.
 */
package com.ixberia.client.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ixberia.client.R;
import com.ixberia.client.base.App;
import com.ixberia.client.ui.fragment.MainFragment;
import com.ixberia.client.ui.fragment.MyInfoFragment;
import com.ixberia.client.ui.fragment.NearFragment;

/**
 * The main screen: the market, nearby and my page tabs, each built when first shown and then
 * shown and hidden in place so it keeps its state, and the publish entry.
 */
public class MainFragmentActivity extends FragmentActivity implements View.OnClickListener {
    private Fragment[] mFragments;
    private View[] mTabs;
    /**
     * This is -1 until the first showTab, so that first call has nothing to hide.
     */
    private int mCurrent = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        App.getInstance().addActivity(this);

        // The array order sets the tab indexes that onClick uses: 0 is market, 1 is nearby and 2
        // is my page; mTabs must follow the same order.
        mFragments = new Fragment[]{new MainFragment(), new NearFragment(), new MyInfoFragment()};
        mTabs = new View[]{findViewById(R.id.tab_market), findViewById(R.id.tab_near), findViewById(R.id.tab_myinfo)};
        for (View tab : mTabs) {
            tab.setOnClickListener(this);
        }
        findViewById(R.id.tab_send).setOnClickListener(this);
        showTab(0);
    }

    private void showTab(int index) {
        // Tapping the current tab does nothing, which also keeps a fragment from being added
        // twice.
        if (index == mCurrent) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mCurrent >= 0) {
            transaction.hide(mFragments[mCurrent]);
            mTabs[mCurrent].setSelected(false);
        }
        // A tab is built when it is first shown, so the nearby list starts from a fix.
        if (mFragments[index].isAdded()) {
            transaction.show(mFragments[index]);
        } else {
            transaction.add(R.id.main_content, mFragments[index]);
        }
        transaction.commit();
        mTabs[index].setSelected(true);
        mCurrent = index;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_market:
                showTab(0);
                break;
            case R.id.tab_near:
                showTab(1);
                break;
            case R.id.tab_myinfo:
                showTab(2);
                break;
            // The publish entry opens a new screen and does not change the selected tab.
            case R.id.tab_send:
                AddSendActivity.toActivity(this);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
