/*
 * Backs a ViewPager with views that already exist. instantiateItem adds the view for a position to
 * the pager and returns that same view as the page key, isViewFromObject matches keys by identity,
 * and destroyItem removes the view again.
 */
package com.ixberia.client.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages a fixed list of views, one view per page. The list is read live, so adding views and
 * calling notifyDataSetChanged shows them.
 */
public class AdapterPager extends PagerAdapter {

    private List<? extends View> mViews;

    public AdapterPager(List<? extends View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view must be removed here before a later instantiateItem can add it again, because a
        // view that still has a parent cannot be added to another one.
        container.removeView((View) object);
    }
}
