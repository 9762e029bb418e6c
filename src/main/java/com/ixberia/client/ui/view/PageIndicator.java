/*
 * Contract for the dots under an image ViewPager; as an OnPageChangeListener, an implementation
 * also receives the pager's page events.
 */
package com.ixberia.client.ui.view;

import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

/**
 * 关于图片下边小圆点的实现接口
 */
public interface PageIndicator extends OnPageChangeListener {
	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void notifyDataSetChanged();
}
