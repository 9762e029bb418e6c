/*
 * Lets the user pick one category from DataWD.getCategorys() and returns it to the caller. The
 * caller passes the current category id in the "current" extra, and the matching row is
 * highlighted. Choosing a row finishes with result code REQUEST_CODE, carrying that row's id and
 * name.
 */
package com.ixberia.client.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.adapter.LocationLeftAdapter;
import com.ixberia.client.model.CommonItem;
import com.ixberia.client.model.DataWD;

import java.util.ArrayList;
import java.util.List;

public class AddSortActivity extends BaseActivity implements
		LocationLeftAdapter.OnItemSelListener {

	public static final int REQUEST_CODE = 1001;

	private ListView mListView;
	private LocationLeftAdapter mLocationLeftAdapter;
	private List<CommonItem> mCommonItems;
	private int currentId;

	/**
	 * currentIndex is compared with category ids, not list positions: passing 3 highlights the row
	 * whose getId() is 3.
	 */
	public static void toActivity(Activity mContext, int currentIndex) {
		Intent intent = new Intent(mContext, AddSortActivity.class);
		intent.putExtra("current", currentIndex);
		mContext.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addsort);
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		// -1 when no extra was passed; then no row is highlighted unless a category has id -1.
		currentId = getIntent().getIntExtra("current", -1);
		TextView tv_title = (TextView) findViewById(R.id.topbar_title_tv);
		tv_title.setText(R.string.addsort_title);
		mListView = (ListView) findViewById(R.id.listview);
		mCommonItems = new ArrayList<CommonItem>();
		mCommonItems.addAll(DataWD.getCategorys());
		mLocationLeftAdapter = new LocationLeftAdapter(this, mCommonItems, LocationLeftAdapter.TYPE_OTHER);
		mListView.setAdapter(mLocationLeftAdapter);
		mLocationLeftAdapter.setListener(this);
		for (int i = 0; i < mCommonItems.size(); i++) {
			if (mCommonItems.get(i).getId() == currentId) {
				mLocationLeftAdapter.setCurrentStatus(i);
				mLocationLeftAdapter.notifyDataSetChanged();
				// Stops at the first match, so only one row is highlighted even if ids repeat.
				break;
			}
		}
	}

	@Override
	public void onItemSel(int position) {
		Intent intent = new Intent();
		// "selIndex" carries the category id, not the row position; the result code is 1001, the
		// same value as the request code.
		intent.putExtra("selIndex", mCommonItems.get(position).getId());
		intent.putExtra("selName", mCommonItems.get(position).getNickName());
		setResult(REQUEST_CODE, intent);
		finish();
	}
}
