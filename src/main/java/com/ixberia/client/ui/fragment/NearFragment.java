/*
 * Shows nearby market posts in a pull-to-refresh list that can load more pages. onCreate fills the
 * list from the locally cached rows so there is content before any request; initView binds the
 * adapter to that same list and starts a refresh. refresh requests the first page for the
 * registered area and the LoginInfo position, then replaces both the list and the cached table.
 * loadMore follows the next-page link kept by OrmMarket, appends to the list and adds to the
 * cache. Every change to the shared list is followed by notifyDataSetChanged.
 */
package com.ixberia.client.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.ixberia.client.R;
import com.ixberia.client.adapter.MarketAdapter;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.ormlite.market.OrmMarketNear;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.ui.view.RefreshableView;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.UserUtils;
import com.ixberia.client.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NearFragment extends FragmentBase implements RefreshableView.PullToRefreshListener
{
	private RefreshableView mRefreshableView;

	private MarketAdapter mMarketAdapter;

	private SalesHelperAware mSalesHelperAware;

	/**
	 * The adapter's backing list, filled in place and never reassigned, so the adapter always sees
	 * the current contents.
	 */
	private List<OrmMarketNear> mOrmMarketNears;
	private View empty_view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mSalesHelperAware = new SalesHelperAware(getActivity(), LoginInfo.UID);
		mOrmMarketNears = new ArrayList<OrmMarketNear>();

		try
		{
			// If the query throws SQLException, the list simply starts empty.
			mOrmMarketNears.addAll(mSalesHelperAware.getSalesHelper(LoginInfo.UID)
					.getDaoNear().queryForAll());
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_near, null);
		super.onCreateView(inflater, container, savedInstanceState);
		return mRootView;
	}

	@Override
	protected void initView()
	{
		super.initView();
		mRootView.findViewById(R.id.topbar_left_btn).setVisibility(View.GONE);
		((TextView) mRootView.findViewById(R.id.topbar_title_tv))
				.setText(R.string.main_near);
		mRefreshableView = (RefreshableView) mRootView
				.findViewById(R.id.refreshview);
		empty_view = mRootView.findViewById(R.id.empty_view);
		// Passed the same list instance that refresh and loadMore change.
		mMarketAdapter = new MarketAdapter(mActivity, mOrmMarketNears,MarketAdapter.MARKET_MAIN);
		mRefreshableView.getListView().setAdapter(mMarketAdapter);
		mRefreshableView.setOnRefreshListener(this);
		// A refresh starts as soon as the view is built. Tapping the empty view starts another.
		mRefreshableView.Refresh();
		empty_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mRefreshableView.Refresh();
			}
		});
	}

	private void refresh()
	{
		// Hidden while the request runs; onFinish decides again once it ends.
		empty_view.setVisibility(View.GONE);
		// The path is built from the registered area, a literal 0, "distance", and then the
		// latitude and longitude from LoginInfo.
		String url = "https://api.market-app.example/posts/indexbyfilter/"
				+ UserUtils.getRegistRarea() + "/0/distance/"
				+ LoginInfo.LAT + "/" + LoginInfo.LNG;
		MRadarRestClient.get(url, null,
				new JsonHttpResponseHandler()
				{
					@Override
					public void onSuccess(final int statusCode,
							org.apache.http.Header[] headers,
							org.json.JSONObject response)
					{
						super.onSuccess(statusCode, headers, response);
						// Clearing before adding makes a refresh replace the list instead of
						// appending to it.
						mOrmMarketNears.clear();
						List<OrmMarketNear> list = OrmMarket.parseJson(
								response, OrmMarketNear.class);
						mOrmMarketNears.addAll(list);
						mMarketAdapter.notifyDataSetChanged();
						try
						{
							// Clearing the table and saving are in separate try blocks, so a
							// failed clear still lets the save run. After a successful clear, the
							// cache holds only this first page until more pages load.
							mSalesHelperAware
									.getSalesHelper(LoginInfo.UID)
									.clearTable(OrmMarketNear.class);
						} catch (SQLException e)
						{
							e.printStackTrace();
						}
						try
						{
							mSalesHelperAware
									.getSalesHelper(LoginInfo.UID)
									.saveSalesNearBatchTasks(list);
						} catch (Exception e1)
						{
							e1.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							Throwable throwable, org.json.JSONObject errorResponse)
					{
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// The list keeps its earlier contents, cached or from a previous load.
						Utils.toast(R.string.dofail);
					}

					@Override
					public void onFinish()
					{
						super.onFinish();
						// onFinish runs after both success and failure, and isNoMore tells the
						// view whether further pages exist. The empty view shows when the list
						// holds nothing, for example after a failure with no cached rows.
						mRefreshableView.finishRefreshing(false,OrmMarket.isNoMore(OrmMarketNear.class));
						if(mOrmMarketNears.size() > 0){
							empty_view.setVisibility(View.GONE);
						}else{
							empty_view.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	private void loadMore()
	{
		// An empty link means there is no further page. The view is told so right away and no
		// request is sent.
		String url = OrmMarket.getNextHref(OrmMarketNear.class);
		Logger.e(TAG, url + "url");
		if (TextUtils.isEmpty(url))
		{
			mRefreshableView.finishLoadMore(true);
		} else
		{
			MRadarRestClient.get(url, null,
					new JsonHttpResponseHandler()
					{
						@Override
						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers,
								org.json.JSONObject response)
						{
							super.onSuccess(statusCode, headers, response);
							List<OrmMarketNear> list = OrmMarket.parseJson(
									response, OrmMarketNear.class);
							// The new page is appended, and it is saved without clearing the
							// table, so the cache grows by one page per successful load.
							mOrmMarketNears.addAll(list);
							try
							{
								mSalesHelperAware.getSalesHelper(LoginInfo.UID)
										.saveSalesNearBatchTasks(list);
							} catch (Exception e1)
							{
								e1.printStackTrace();
							}
							mMarketAdapter.notifyDataSetChanged();

						}

						@Override
						public void onFailure(int statusCode,
								org.apache.http.Header[] headers,
								Throwable throwable, org.json.JSONObject errorResponse)
						{
							super.onFailure(statusCode, headers,
									throwable, errorResponse);
							Utils.toast(R.string.dofail);
						}

						@Override
						public void onFinish()
						{
							super.onFinish();
							// The view is told to stop the load-more indicator, passing whether
							// any page remains after this one.
							mRefreshableView.finishLoadMore(OrmMarket.isNoMore(OrmMarketNear.class));
						}
					});
		}
	}

	@Override
	public void onRefresh(RefreshableView view)
	{
		refresh();
	}

	@Override
	public void onLoadMore(RefreshableView view)
	{
		loadMore();
	}

	@Override
	public long getLastUpdateTime(RefreshableView view)
	{
		// No update time is kept: this always returns 0 and the setter below ignores the value.
		return 0;
	}

	@Override
	public void setLastUpdateTime(RefreshableView view, long time)
	{

	}
}
