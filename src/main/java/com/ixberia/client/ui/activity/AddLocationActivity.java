/*
 * Two-column picker: the left list shows the areas of the city held in AddSendLocation, and the
 * right list shows the child areas of the chosen area. Areas are read from local ORMLite tables by
 * city cid. When none are stored, CityData.getAreaFromCity fetches them and the load is retried.
 * Picking an area stores it and reloads the right list; picking a child stores it and finishes.
 * Tapping the title opens CityInfoActivity in send mode, and a RESULT_CODE result refreshes the
 * title and both lists for the newly chosen city.
 */
package com.ixberia.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.adapter.LocationLeftAdapter;
import com.ixberia.client.model.CityData;
import com.ixberia.client.model.CommonItem;
import com.ixberia.client.model.DoListener;
import com.ixberia.client.ormlite.location.LocationeHelper;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.utils.AddSendLocation;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddLocationActivity extends BaseActivity implements
		View.OnClickListener, LocationLeftAdapter.OnItemSelListener{

	/**
	 * Used both as the request code for starting this screen and as the result code it returns, so
	 * callers must compare resultCode against 1003.
	 */
	protected static final int REQUEST_CODE = 1003;
	private TextView tv_title;
	private ListView mListView1, mListView2;
	private LocationLeftAdapter mLocationLeftAdapter1;
	private LocationLeftAdapter mLocationLeftAdapter2;
	private List<CommonItem> mCommonItems1, mCommonItems2;
	private AddSendLocation mAddSendLocation;
	private List<OrmArea> mOrmAreas;
	private List<OrmChildren> mOrmChildrens;

	private ProgressDialog mProgressDialog;

	public static void toActivity(Activity mContext) {
		Intent intent = new Intent(mContext, AddLocationActivity.class);
		mContext.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addlocation);
		// This screen and CityInfoActivity's send mode both read and write city choices through
		// AddSendLocation.getIntance(false).
		mAddSendLocation = AddSendLocation.getIntance(false); //获取mAddSendLocation对象
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(
				R.string.common_load_more));
		tv_title = (TextView) findViewById(R.id.topbar_title_tv);
		tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.main_title_arrow, 0);
		tv_title.setOnClickListener(this);
		refreshTitleText();
		mCommonItems1 = new ArrayList<CommonItem>();
		mCommonItems2 = new ArrayList<CommonItem>();
		mOrmAreas = new ArrayList<OrmArea>();
		mOrmChildrens = new ArrayList<OrmChildren>();
		mLocationLeftAdapter1 = new LocationLeftAdapter(this, mCommonItems1, LocationLeftAdapter.TYPE_LOCATION);
		mLocationLeftAdapter2 = new LocationLeftAdapter(this, mCommonItems2, LocationLeftAdapter.TYPE_OTHER);
		mListView1 = (ListView) findViewById(R.id.listview1);
		mListView2 = (ListView) findViewById(R.id.listview2);
		mListView1.setAdapter(mLocationLeftAdapter1);
		mListView2.setAdapter(mLocationLeftAdapter2);
		mLocationLeftAdapter1.setListener(this); //注册监听事件
		// Position indexes mOrmChildrens, which notifyRightAdapter fills in the same order as
		// mCommonItems2.
		mLocationLeftAdapter2.setListener(new LocationLeftAdapter.OnItemSelListener() {
			@Override
			public void onItemSel(int position) { //二级列表选中时触发事件
				mAddSendLocation.setOrmChildren(mOrmChildrens.get(position));
				Intent intent = new Intent();
				setResult(REQUEST_CODE, intent);
				finish();
			}
		});
		refreshData();
	}

	private void refreshTitleText() { //刷新标题城市
		if (mAddSendLocation.getOrmCity() != null) {
			tv_title.setText(mAddSendLocation.getOrmCity().getName());
		}
	}

	/**
	 * Empties all four lists and clears both highlights before reloading, so rows or a highlight
	 * from the previous city never stay on screen while the new areas load.
	 */
	public void refreshData() {
		mCommonItems1.clear();
		mCommonItems2.clear();
		mOrmChildrens.clear();
		mOrmAreas.clear();
		mLocationLeftAdapter1.notifyDataSetChanged();
		mLocationLeftAdapter2.notifyDataSetChanged();
		mLocationLeftAdapter1.setCurrentStatus(-1);
		mLocationLeftAdapter2.setCurrentStatus(-1);
		getLeftData();
	}

	private void notifyLeftAdapter() { //区域
		mCommonItems1.clear();
		Logger.e("notifyLeftAdapter", "size:" + mOrmAreas.size());
		for (int i = 0; i < mOrmAreas.size(); i++) {
			CommonItem mCommonItem = new CommonItem();
			mCommonItem.setNickName(mOrmAreas.get(i).getName());
			// Matching by aid restores an earlier choice: the area is highlighted, and onItemSel
			// loads its children straight into the right list.
			if (mAddSendLocation.getOrmArea() != null && mAddSendLocation.getOrmArea().getAid().equals(mOrmAreas.get(i).getAid())) { //有区域，则设置为已选
				mLocationLeftAdapter1.setCurrentStatus(i);
				onItemSel(i);
			}
			mCommonItems1.add(mCommonItem);
		}
		mLocationLeftAdapter1.notifyDataSetChanged();
		// Scrolls to the highlighted area; getCurrentStatus is still -1 if no area matched.
		mListView1.setSelection(mLocationLeftAdapter1.getCurrentStatus());
	}

	private void notifyRightAdapter() { //二级区域
		mCommonItems2.clear();
		// Reset first, so a highlight from an earlier area does not carry over when no child
		// matches.
		mLocationLeftAdapter2.setCurrentStatus(-1); //未选中
		for (int i = 0; i < mOrmChildrens.size(); i++) {
			CommonItem mCommonItem = new CommonItem();
			mCommonItem.setNickName(mOrmChildrens.get(i).getName());
			// Children are matched by pid against the child already stored in AddSendLocation.
			if (mAddSendLocation.getOrmChildren() != null && mAddSendLocation.getOrmChildren().getPid().equals(mOrmChildrens.get(i).getPid())) { //有二级区域,则置位已选
				mLocationLeftAdapter2.setCurrentStatus(i);
			}
			mCommonItems2.add(mCommonItem);
		}
		mLocationLeftAdapter2.notifyDataSetChanged();
		mListView2.setSelection(mLocationLeftAdapter2.getCurrentStatus());
	}

	/**
	 * Needs an area already held in AddSendLocation; without one it only shows a failure toast and
	 * both lists stay empty. Areas are then counted and loaded by the city's cid.
	 */
	private void getLeftData() {
		if (mAddSendLocation.getOrmArea() == null) {//没有区域则提示失败
			Utils.toast(R.string.dofail);
		} else { //本地有该城市的区域则直接显示，否则先从网络获取
			try {
				long count = LocationeHelper.getHelper().getOrmAreaDao()
						.queryBuilder().where()
						.eq("cid", mAddSendLocation.getOrmCity().getCid())
						.countOf();
				Logger.e("count", "count:" + count);
				if (count > 0) {
					mOrmAreas.addAll(LocationeHelper.getHelper().getOrmAreaDao()
							.queryBuilder().where()
							.eq("cid", mAddSendLocation.getOrmCity().getCid())
							.query());
					notifyLeftAdapter();
				} else {
					// The dialog stays up until onEnd, which dismisses it whatever the outcome. A
					// successful fetch calls getLeftData again so the areas are read from the
					// database this time; only onEnd is acted on.
					mProgressDialog.show();
					CityData.getAreaFromCity(mAddSendLocation.getOrmArea(),
							mAddSendLocation.getOrmCity(),
							new DoListener() {
								@Override
								public void onSuccess() {
								}
								@Override
								public void onFailed() {
								}
								@Override
								public void onEnd(boolean doSuccess) {
									mProgressDialog.dismiss();
									if (doSuccess) {
										getLeftData();
									} else {
										Utils.toast(R.string.nodata);
									}
								}
							});
				}
			} catch (SQLException e) {
				// SQL errors are only printed, and the lists keep whatever they held.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_title_tv:
			CityInfoActivity.toActivityFromSend(this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; CityInfoActivity sets RESULT_CODE only when a city is
		// tapped, so backing out reloads nothing.
		if (resultCode == CityInfoActivity.RESULT_CODE) {
			refreshTitleText();
			refreshData();
		}
	}

	/**
	 * Stores the area before querying, so the choice is kept in AddSendLocation even if no child
	 * is picked. Children are queried by area_aid and shown through notifyRightAdapter.
	 */
	@Override
	public void onItemSel(int position) {
		mAddSendLocation.setOrmArea(mOrmAreas.get(position));
		mOrmChildrens.clear();
		try {
			mOrmChildrens.clear();
			mOrmChildrens.addAll(LocationeHelper.getHelper()
					.getOrmChildrenDao().queryBuilder().where()
					.eq("area_aid", mOrmAreas.get(position).getAid())
					.query());
			notifyRightAdapter();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
