/*
 * Shows a two-column location picker that drops down under an anchor view, with a shader view
 * dimming the screen and an arrow view flipped while it is open. The left column lists the
 * children of UserUtils' current area, read from the local ORM database or first fetched through
 * CityData when none are stored. Picking a child stores it and loads its communities into the
 * right column; picking a community stores it, reports the position and closes the popup. The
 * listener must be set before any selection or dismissal, since both callbacks call it without a
 * null check.
 */
package com.ixberia.client.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;

import com.ixberia.client.R;
import com.ixberia.client.adapter.LocationLeftAdapter;
import com.ixberia.client.adapter.LocationLeftAdapter.OnItemSelListener;
import com.ixberia.client.model.CityData;
import com.ixberia.client.model.CommonItem;
import com.ixberia.client.model.DoListener;
import com.ixberia.client.ormlite.location.LocationeHelper;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.ormlite.location.OrmCommunity;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.UserUtils;
import com.ixberia.client.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocationPop implements OnItemSelListener {

	private OnItemSelListener mListener;
	private ListView mListView1, mListView2;
	private Context mContext;
	private View view_location;
	private PopupWindow mPopupWindow;
	private Animation anim_in, anim_out, anim_hide, anim_show;
	private View view_shader;
	private View view, view_arrow;
	/**
	 * The ORM rows and the CommonItem rows stay index-aligned: each notify method builds item i
	 * from row i, so a list position can be used directly on the ORM list.
	 */
	private List<OrmCommunity> mOrmCommunities;
	private List<OrmChildren> mOrmChildrens;
	private LocationLeftAdapter mLocationLeftAdapter;
	/**
	 * These are the adapters' backing lists, so they are only cleared and refilled in place, never
	 * reassigned, and each change is followed by notifyDataSetChanged.
	 */
	private List<CommonItem> mCommonItems1, mCommonItems2;
	private LocationLeftAdapter mLocationRightAdapter;
	private ProgressBar mProgressBar;

	public LocationPop(Context context, View view_location, final View view_shader,
			View view_arrow) {
		mContext = context;
		this.view_location = view_location;
		this.view_arrow = view_arrow;
		mPopupWindow = new PopupWindow(context);
		this.view_shader = view_shader;
		view = LayoutInflater.from(context).inflate(R.layout.pop_location, null);
		mListView1 = (ListView) view.findViewById(R.id.listview1);
		mListView2 = (ListView) view.findViewById(R.id.listview2);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		mOrmCommunities = new ArrayList<OrmCommunity>();
		mOrmChildrens = new ArrayList<OrmChildren>();
		mCommonItems1 = new ArrayList<CommonItem>();
		mCommonItems2 = new ArrayList<CommonItem>();

		mLocationLeftAdapter = new LocationLeftAdapter(context, mCommonItems1, LocationLeftAdapter.TYPE_LOCATION);
		mListView1.setAdapter(mLocationLeftAdapter);
		mLocationRightAdapter = new LocationLeftAdapter(context, mCommonItems2,
				LocationLeftAdapter.TYPE_OTHER);
		mListView2.setAdapter(mLocationRightAdapter);
		mLocationLeftAdapter.setListener(this);
		// A community pick stores that community's string form through UserUtils, passes the
		// position on and closes with the shader fade.
		mLocationRightAdapter.setListener(new OnItemSelListener() {
			@Override
			public void onItemSel(int position) {
				UserUtils.saveCommunityInfo(mOrmCommunities.get(position).toString());
				mListener.onItemSel(position);
				dismiss(true);
			}
		});

		mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		mPopupWindow
				.setHeight(context.getResources().getDimensionPixelSize(
						R.dimen.pop_location_height));
		mPopupWindow.setContentView(view);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setAnimationStyle(R.style.AnimationNUll);
		// Runs whenever the window closes, including after a community pick, so the listener first
		// gets the picked position and then -1 from here.
		mPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				LocationPop.this.view_arrow
						.setBackgroundResource(R.drawable.main_sort_down_arrow);
				mListener.onItemSel(-1);
			}
		});
		anim_in = AnimationUtils.loadAnimation(mContext, R.anim.move_down_in);
		anim_out = AnimationUtils.loadAnimation(mContext, R.anim.move_up_out);
		anim_hide = AnimationUtils
				.loadAnimation(mContext, android.R.anim.fade_out);
		// Keeps the shader faded out after the animation ends instead of snapping back to full
		// opacity.
		anim_hide.setFillAfter(true);
		anim_show = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		anim_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view_shader.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		anim_out.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The window itself closes only when the slide-out animation ends, so isShow stays
				// true while it plays.
				mPopupWindow.dismiss();
			}
		});
		// Loads the left column at once; with false, a missing area or an empty fetch leaves the
		// list empty without a toast or closing.
		getLeftData(false);
	}

	public void setListener(OnItemSelListener listener) {
		this.mListener = listener;
	}

	/**
	 * Empties every list and redraws both columns before reloading, so rows from the previous load
	 * never show beside new ones.
	 */
	public void refreshData() {
		mCommonItems1.clear();
		mOrmChildrens.clear();
		mOrmCommunities.clear();
		mLocationLeftAdapter.notifyDataSetChanged();
		mCommonItems2.clear();
		mLocationRightAdapter.notifyDataSetChanged();
		getLeftData(false);
	}

	public void show() {
		view_shader.startAnimation(anim_show);
		view_shader.setFocusable(true);
		view_shader.setClickable(true);
		view_arrow.setBackgroundResource(R.drawable.main_sort_up_arrow);
		mPopupWindow.showAsDropDown(view_location);
		view.startAnimation(anim_in);
	}

	public boolean isShow() {
		return mPopupWindow.isShowing();
	}

	/**
	 * Does nothing when the window is already closed. The slide-out always plays; only with anim
	 * true is the shader hidden and faded, otherwise its visibility is left unchanged.
	 */
	public void dismiss(boolean anim) {
		if (isShow()) {
			view_shader.setClickable(false);
			view_shader.setFocusable(false);
			view.startAnimation(anim_out);
			if (anim) {
				view_shader.setVisibility(View.GONE);
				view_shader.setFocusable(false);
				view_shader.startAnimation(anim_hide);
			}
		}
	}

	/**
	 * Rebuilds the left column from mOrmChildrens and marks the child whose aid matches UserUtils'
	 * current child; setSelection then scrolls to that row.
	 */
	private void notifyLeftAdapter() {
		mCommonItems1.clear();
		mLocationLeftAdapter.setCurrentStatus(-1);
		Logger.e("notifyLeftAdapter", "size:" + mOrmChildrens.size());
		for (int i = 0; i < mOrmChildrens.size(); i++) {
			CommonItem commonItem = new CommonItem();
			commonItem.setNickName(mOrmChildrens.get(i).getName());
			mCommonItems1.add(commonItem);
			if (UserUtils.getCurrentChildren() != null
					&& UserUtils.getCurrentChildren().getAid()
							.equals(mOrmChildrens.get(i).getAid())) {
				mLocationLeftAdapter.setCurrentStatus(i);
				// The saved child's communities load without saving it again, which would clear
				// the saved community.
				loadCommunityData(i);//选中后默认加载小区
			}
		}
		mLocationLeftAdapter.notifyDataSetChanged();
		mListView1.setSelection(mLocationLeftAdapter.getCurrentStatus());
		// This runs only after getLeftData found count > 0, so index 0 exists. With no saved
		// child the first child's communities are shown.
		if (mLocationLeftAdapter.getCurrentStatus() == -1) {
			loadCommunityData(0);
		}
	}

	/**
	 * Marks the community whose id matches UserUtils' current community; with no match the current
	 * status stays -1.
	 */
	private void notifyRightAdapter() {
		mCommonItems2.clear();
		mLocationRightAdapter.setCurrentStatus(-1);
		for (int i = 0; i < mOrmCommunities.size(); i++) {
			CommonItem commonItem = new CommonItem();
			commonItem.setNickName(mOrmCommunities.get(i).getName());
			mCommonItems2.add(commonItem);
			if (UserUtils.getCurrentCommunity() != null
					&& UserUtils.getCurrentCommunity().getId() == mOrmCommunities
							.get(i).getId()) {
				mLocationRightAdapter.setCurrentStatus(i);
			}
		}
		mLocationRightAdapter.notifyDataSetChanged();
		mListView2.setSelection(mLocationRightAdapter.getCurrentStatus());
	}

	/**
	 * The dismiss flag only decides whether a failure toasts and closes the popup. Rows are
	 * counted by area_aid first; with none stored, CityData fetches the area and onEnd re-runs
	 * this method with the same flag, which then reads the stored rows.
	 */
	private void getLeftData(final boolean dismiss) {
		if (UserUtils.getCurrentArea() == null) {
			if (dismiss) {
				Utils.toast(R.string.dofail);
				dismiss(true);
			}
		} else {
			try {
				long count = LocationeHelper.getHelper().getOrmChildrenDao()
						.queryBuilder().where()
						.eq("area_aid", UserUtils.getCurrentArea().getAid())
						.countOf();
				Logger.e("count", "count:" + count);
				if (count > 0) {
					mOrmChildrens.clear();
					mOrmChildrens.addAll(LocationeHelper.getHelper()
							.getOrmChildrenDao().queryBuilder().where()
							.eq("area_aid", UserUtils.getCurrentArea().getAid())
							.query());
					notifyLeftAdapter();
				} else {
					CityData.getAreaFromCity(UserUtils.getCurrentArea(), UserUtils.getCurrentCity(), new DoListener() {
						
						@Override
						public void onSuccess() {
						}
						
						@Override
						public void onFailed() {
						}
						
						@Override
						public void onEnd(boolean hasData) {
							if (hasData) {
								getLeftData(dismiss);
							} else if (dismiss) {
								Utils.toast(R.string.nodata);
								dismiss(true);
							}
						}
					});
				}
			} catch (SQLException e) {
				// A database error is only printed, leaving both columns as they were.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the communities, then asks CityData for the child's communities. When that call
	 * returns true, the right column is emptied and the progress bar takes its place until onEnd
	 * restores the list and, given data, rereads the communities by the child's pid_name.
	 */
	private void loadCommunityData(final int position) {
		mOrmCommunities.clear();
		boolean isLoad = CityData.getCommunityFromChildren(mOrmChildrens.get(position), new DoListener() {
			
			@Override
			public void onSuccess() {
			}
			
			@Override
			public void onFailed() {
				Logger.e("onFailure", "onFailure1111111111");
				Utils.toast(R.string.nodata);
			}
			
			@Override
			public void onEnd(boolean hasData) {
				mProgressBar.setVisibility(View.GONE);
				mListView2.setVisibility(View.VISIBLE);
				if (hasData) {
					try {
						mOrmCommunities.clear();
						mOrmCommunities.addAll(LocationeHelper.getHelper()
								.getOrmCommunityDao().queryBuilder().where()
								.eq("pid_name", mOrmChildrens.get(position).getPid_name()).query());
						notifyRightAdapter();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		});
		if (isLoad) {
			mOrmCommunities.clear();
			mCommonItems2.clear();
			notifyRightAdapter();
			mProgressBar.setVisibility(View.VISIBLE);
			mListView2.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemSel(int position) {
		// Left column pick: stores the child at that index through UserUtils before loading its
		// communities into the right column.
		UserUtils.saveChildrenInfo(mOrmChildrens.get(position).toString());
		loadCommunityData(position);
	}
}
