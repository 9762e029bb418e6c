/*
 * Hosts a GridView inside a horizontal scroll view and sets the grid wide enough for every adapter
 * item, so the items sit in one scrollable row. The adapter, column width and spacing feed
 * refreshGridView, which computes that width; grid item clicks go to whichever listener was last
 * set.
 */
package com.ixberia.client.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;

import com.ixberia.client.R;

public class HorizontalGridView extends HorizontalScrollView implements
		OnItemClickListener {

	private GridView mGridView;
	private BaseAdapter mBaseAdapter;
	private int item_width;
	private int hori_space;
	private OnItemClickListener listener;

	public HorizontalGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		item_width = getResources().getDimensionPixelSize(
				R.dimen.gridview_item_width);
		hori_space = getResources().getDimensionPixelSize(
				R.dimen.gridview_item_space);
	}

	/**
	 * The transparent selector hides the grid's press highlight, and the view registers itself as
	 * the grid's click listener so the outside listener can be swapped at any time.
	 */
	private void init(Context context) {
		FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context)
				.inflate(R.layout.hori_gridview, null);
		mGridView = (GridView) frameLayout.findViewById(R.id.gridview);
		mGridView.setSelector(new ColorDrawable(0));
		this.addView(frameLayout);
		mGridView.setOnItemClickListener(this);
	}

	/**
	 * Stored for the width sum in refreshGridView, which this setter does not call; call it or
	 * setAdapter afterwards for the width to follow.
	 */
	public void setColumnWidth(int columnWidth) {
		this.item_width = columnWidth;
		mGridView.setColumnWidth(columnWidth);
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		this.hori_space = horizontalSpacing;
		mGridView.setHorizontalSpacing(horizontalSpacing);
	}

	public void setAdapter(BaseAdapter baseAdapter) {
		mBaseAdapter = baseAdapter;
		mGridView.setAdapter(baseAdapter);
		refreshGridView();
	}

	public void refreshGridView() {
		int count = 0; 
		if (mBaseAdapter != null) {
			count = mBaseAdapter.getCount();
		}
		LayoutParams layoutParams = (LayoutParams) mGridView.getLayoutParams();
		// Example: 3 items of 100 px with 10 px spacing give 3*100 + 10*2 = 320 px, since there is
		// one gap fewer than items.
		layoutParams.width = item_width * count + hori_space * (count - 1);
		mGridView.setLayoutParams(layoutParams);
		if (mBaseAdapter != null) {
			mBaseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (listener != null) {
			listener.onItemClick(parent, view, position, id);
		}
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}
}
