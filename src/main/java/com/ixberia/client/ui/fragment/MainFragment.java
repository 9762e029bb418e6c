/*
 * Runs the market listing screen. onCreate first fills the list from the per-user local cache, so
 * rows exist before any network reply. initView wires the adapter, three filter popups (area,
 * category, sort) and the location listener, then starts a refresh. A refresh builds its URL from
 * the registration area, the selected category and sort stored in DataWD, and LoginInfo
 * coordinates; it replaces the shared list and the cache table with the first page. loadMore
 * follows the next-page link kept by OrmMarket and appends. Popup choices, location fixes and
 * result code 1004 all re-run refreshTitleText and then reload the list.
 */
package com.ixberia.client.ui.fragment;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.LocationLeftAdapter;
import com.ixberia.client.adapter.MarketAdapter;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.model.DataWD;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.ormlite.market.OrmMarketMain;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.ui.activity.LocationActivity;
import com.ixberia.client.ui.activity.SearchActivity;
import com.ixberia.client.ui.view.LocationPop;
import com.ixberia.client.ui.view.RefreshableView;
import com.ixberia.client.ui.view.SortPop;
import com.ixberia.client.utils.LocationUtil;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.UserUtils;
import com.ixberia.client.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainFragment extends FragmentBase implements RefreshableView.PullToRefreshListener, View.OnClickListener, AMapLocationListener {

    private RefreshableView mRefreshableView;
    private View empty_view;
    private TextView tv_title, tv_left, tv_mid, tv_right;
    private View view_line, view_shader, view_left, view_mid, view_right;
    private MarketAdapter mMarketAdapter;
    /**
     * Shared with mMarketAdapter. refresh clears and refills it, loadMore appends to it, and both
     * then call notifyDataSetChanged.
     */
    private List<OrmMarketMain> mOrmSalesMains;
    private SalesHelperAware mSalesHelperAware;
    private LocationPop mLocationPop;
    /**
     * mSortPop1 holds categories (DataWD slot 1) and mSortPop2 holds sort orders (DataWD slot 2).
     */
    private SortPop mSortPop1, mSortPop2;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The helper is keyed by LoginInfo.UID, so each user reads and writes their own cached
        // rows.
        mSalesHelperAware = new SalesHelperAware(getActivity(), LoginInfo.UID);
        mOrmSalesMains = new ArrayList<OrmMarketMain>();

        // If the cache read throws SQLException, the list simply starts empty and is filled by the
        // first refresh.
        try {
            mOrmSalesMains.addAll(mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMain().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_main, null);
        super.onCreateView(inflater, container, savedInstanceState);
        return mRootView;
    }

    @Override
    protected void initView() {

        super.initView();

        // The adapter keeps this same list instance, so the later clear and addAll calls show up
        // after notifyDataSetChanged without replacing the adapter.
        mMarketAdapter = new MarketAdapter(mActivity, mOrmSalesMains, MarketAdapter.MARKET_MAIN);

        tv_title = (TextView) mRootView.findViewById(R.id.tv_title);
        tv_title.setOnClickListener(this);

        tv_left = (TextView) mRootView.findViewById(R.id.tv_left);
        tv_mid = (TextView) mRootView.findViewById(R.id.tv_mid);
        tv_right = (TextView) mRootView.findViewById(R.id.tv_right);

        empty_view = mRootView.findViewById(R.id.empty_view);
        // Hidden until a refresh finishes with no rows; tapping it starts another refresh.
        empty_view.setVisibility(View.GONE);
        empty_view.setOnClickListener(this);

        // Expects DataWD to hold a current sort entry in slot 2, which refreshTitleText reads
        // without a null check. Slot 1 may be empty and then shows as all categories.
        refreshTitleText();

        mRefreshableView = (RefreshableView) mRootView.findViewById(R.id.refreshview);
        mRefreshableView.getListView().setAdapter(mMarketAdapter);
        mRefreshableView.setOnRefreshListener(this);

        mRootView.findViewById(R.id.btn_search).setOnClickListener(this);
        view_line = mRootView.findViewById(R.id.view_line);
        view_shader = mRootView.findViewById(R.id.view_shader);
        view_shader.setOnClickListener(this);
        mRootView.findViewById(R.id.rela_left).setOnClickListener(this);
        mRootView.findViewById(R.id.rela_mid).setOnClickListener(this);
        mRootView.findViewById(R.id.rela_right).setOnClickListener(this);
        view_left = mRootView.findViewById(R.id.view_left);
        view_right = mRootView.findViewById(R.id.view_right);
        view_mid = mRootView.findViewById(R.id.view_mid);

        // All three popups share view_line and the view_shader overlay; the last argument is the
        // tab view each one belongs to.
        mLocationPop = new LocationPop(mActivity, view_line, view_shader, view_left);
        mLocationPop.setListener(new LocationLeftAdapter.OnItemSelListener() {


            @Override
            public void onItemSel(int position) {
                refreshTitleText();
                mRefreshableView.Refresh();
            }

        });

        mSortPop1 = new SortPop(mActivity, view_line, view_shader, view_mid);
        mSortPop1.setListener(new LocationLeftAdapter.OnItemSelListener() {

            @Override
            public void onItemSel(int position) {

                // The choice is saved in slot 1 before the title update and Refresh, so the middle
                // tab shows the new name and refresh puts the new category id in the URL. Position
                // 3, for example, logs the event "change_type_3".
                DataWD.saveCurrentData(mSortPop1.getData().get(position), 1);
                MobclickAgent.onEvent(getActivity(), "change_type_" + position);
                 refreshTitleText();
                 mRefreshableView.Refresh();
            }
        });

        mSortPop1.setData(DataWD.getCategorys(), 1);

        mSortPop2 = new SortPop(mActivity, view_line, view_shader, view_right);
        mSortPop2.setData(DataWD.getSeqList(), 2);
        mSortPop2.setListener(new LocationLeftAdapter.OnItemSelListener() {

            @Override
            public void onItemSel(int position) {
                MobclickAgent.onEvent(getActivity(), "change_sort_" + position);
                DataWD.saveCurrentData(mSortPop2.getData().get(position), 2);
                refreshTitleText();
                mRefreshableView.Refresh();
            }

        });

        // Registers this fragment for AMap updates; each fix arrives in
        // onLocationChanged(AMapLocation), which reloads the list.
        LocationUtil.getInstance(mActivity).setPlaceListener(this);
        // Starts the first network load through the refresh view; onRefresh below runs refresh().
        mRefreshableView.Refresh();
    }

    private void refresh() {
        Logger.e(TAG, "refresh");

        empty_view.setVisibility(View.GONE);

        // No selected category becomes 0 in the path. For example, area A, no category, sort index
        // 2 and coordinates 30.1/120.2 give ".../indexbyfilter/A/0/2/30.1/120.2".
        int categoryId = DataWD.getCurrentData(1) == null ? 0 : DataWD.getCurrentData(1).getId();
        String url = "https://api.service.example/posts/indexbyfilter/" + UserUtils.getRegistRarea() + "/" + categoryId
                + "/" + DataWD.getCurrentData(2).getItemForIndex() + "/" + LoginInfo.LAT + "/" + LoginInfo.LNG;

        MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                super.onSuccess(statusCode, headers, response);

                // The list is cleared only on success, so a failed refresh keeps whatever rows
                // were shown, including those loaded from the cache.
                mOrmSalesMains.clear();
                List<OrmMarketMain> mOrms = OrmMarket.parseJson(response, OrmMarketMain.class);
                mOrmSalesMains.addAll(mOrms);
                mMarketAdapter.notifyDataSetChanged();

                // The cached table is emptied and rewritten with this first page. The two steps
                // are in separate try blocks, so a failed clear still lets the save run; either
                // failure is only logged.
                try {
                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).clearTable(OrmMarketMain.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                try {
                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).saveSalesMainBatchTasks(mOrms);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.toast(R.string.dofail);
            }

            @Override
            public void onFinish() {

                super.onFinish();
                // Runs after success or failure. The empty view depends only on the list size, so
                // a failed request with cached rows still shows the list.
                mRefreshableView.finishRefreshing(false, OrmMarket.isNoMore(OrmMarketMain.class));

                if (mOrmSalesMains.size() > 0) {
                    empty_view.setVisibility(View.GONE);
                } else {
                    empty_view.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    private void loadMore() {

        Logger.e(TAG, "loadMore");

        // An empty or null link means there is no further page; finishLoadMore(true) then ends the
        // load without a request.
        String url = OrmMarket.getNextHref(OrmMarketMain.class);

        Logger.e(TAG, url + "url");

        if (TextUtils.isEmpty(url)) {
            mRefreshableView.finishLoadMore(true);
        } else {

            MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    super.onSuccess(statusCode, headers, response);

                    List<OrmMarketMain> mOrms = OrmMarket.parseJson(response, OrmMarketMain.class);
                    // Rows are appended to both the list and the cache table; nothing is cleared
                    // for a later page.
                    mOrmSalesMains.addAll(mOrms);

                    try {
                        mSalesHelperAware.getSalesHelper(LoginInfo.UID).saveSalesMainBatchTasks(mOrms);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mMarketAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Utils.toast(R.string.dofail);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    mRefreshableView.finishLoadMore(OrmMarket.isNoMore(OrmMarketMain.class));
                }
            });

        }
    }

    private void refreshTitleText() {
        // Title order: city plus area when both are set. With no city, it shows the AMap fix's
        // city plus district, or, with no fix, stops locating and shows the error text without
        // icons. A city without an area shows the city alone.
        if (UserUtils.getCurrentCity() != null && UserUtils.getCurrentArea() != null) {
            tv_title.setText(UserUtils.getCurrentCity().getName() + UserUtils.getCurrentArea().getName());
        } else if (UserUtils.getCurrentCity() == null) {
            AMapLocation aMapLocation = LocationUtil.getInstance(mActivity).getLocation(false);
            if (aMapLocation != null) {
                tv_title.setText(aMapLocation.getCity() + aMapLocation.getDistrict());
            } else {
                LocationUtil.getInstance(mActivity).stopLocation();
                tv_title.setText(R.string.location_error);
                tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            tv_title.setText(UserUtils.getCurrentCity().getName());
        }

        // The left tab shows the most specific selection: community, then children, then area,
        // then city, and "全部" when none is set.
        String area = "";
        if (UserUtils.getCurrentCommunity() != null) {
            area = UserUtils.getCurrentCommunity().getName();
        } else if (UserUtils.getCurrentChildren() != null) {
            area = UserUtils.getCurrentChildren().getName();
        } else if (UserUtils.getCurrentArea() != null) {
            area = UserUtils.getCurrentArea().getName();
        } else if (UserUtils.getCurrentCity() != null) {
            area = UserUtils.getCurrentCity().getName();
        } else {
            area = "全部";
        }

        tv_left.setText(area);
        if (DataWD.getCurrentData(1) == null) {
            tv_mid.setText("全部分类");
        } else {
            tv_mid.setText(DataWD.getCurrentData(1).getNickName());
        }
        tv_right.setText(DataWD.getCurrentData(2).getNickName());
    }

    @Override
    protected void onShow() {
        super.onShow();
        // The title is rebuilt only when both city and area are set and their joined name differs
        // from the current title. For example, a title "XY" with stored "X"+"Z" triggers it. The
        // list itself is not reloaded here.
        if (UserUtils.getCurrentCity() != null && UserUtils.getCurrentArea() != null) {
            String text = UserUtils.getCurrentCity().getName() + UserUtils.getCurrentArea().getName();
            if (!text.equals(tv_title.getText().toString())) {
                refreshTitleText();
                mLocationPop.refreshData();
            }
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }

    @Override
    public void onRefresh(RefreshableView view) {
        refresh();
    }

    @Override
    public void onLoadMore(RefreshableView view) {
        loadMore();
    }

    /**
     * The refresh view always receives 0 as its last update time, and setLastUpdateTime keeps
     * nothing.
     */
    @Override
    public long getLastUpdateTime(RefreshableView view) {
        return 0;
    }

    @Override
    public void setLastUpdateTime(RefreshableView view, long time) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the area popup is closed when pausing; the two sort popups keep their state.
        if (mLocationPop != null) {
            mLocationPop.dismiss(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying code 1004 triggers this, whatever the request code was. The log line
        // reads the current city, so a city is expected to be set at this point.
        if (resultCode == 1004) {
            Logger.e(TAG, "NAME:" + UserUtils.getCurrentCity().getName() + "//cid:" + UserUtils.getCurrentCity().getCid());

            refreshTitleText();
            mLocationPop.refreshData();
            mRefreshableView.Refresh();
        }
    }

    /**
     * Index 0 is the area popup, 1 the category popup and 2 the sort popup. The other two are
     * dismissed with false, and the chosen one toggles between show and dismiss(true).
     */
    private void showOrDismissPop(int index) {
        switch (index) {
            case 0:// 区域

                mSortPop1.dismiss(false);
                mSortPop2.dismiss(false);
                if (mLocationPop.isShow()) {
                    mLocationPop.dismiss(true);
                } else {
                    mLocationPop.show();
                }

                break;
            case 1:// 分类

                mLocationPop.dismiss(false);
                mSortPop2.dismiss(false);
                if (mSortPop1.isShow()) {
                    mSortPop1.dismiss(true);
                } else {
                    mSortPop1.show();
                }

                break;
            case 2:// 排序

                mLocationPop.dismiss(false);
                mSortPop1.dismiss(false);
                if (mSortPop2.isShow()) {
                    mSortPop2.dismiss(true);
                } else {
                    mSortPop2.show();
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_title:// 定位
                Intent intent = null;
                // Without a city, a tap asks for a new fix and shows the in-progress text; the
                // result comes back through onLocationChanged. With a city set, it opens
                // LocationActivity instead.
                if (UserUtils.getCurrentCity() == null) {
                    LocationUtil.getInstance(mActivity).getLocation(false);
                    tv_title.setText(R.string.location_ing);
                } else {
                    intent = new Intent(getActivity(), LocationActivity.class);
                    startActivityForResult(intent, LocationActivity.RESULT_CODE);
                }

                break;
            case R.id.rela_left:// 区域
                showOrDismissPop(0);
                break;
            case R.id.rela_mid:
                showOrDismissPop(1);
                break;
            case R.id.rela_right:
                showOrDismissPop(2);
                break;
            // Tapping the shaded overlay closes whichever popup is open.
            case R.id.view_shader:
                if (mSortPop1.isShow()) {
                    mSortPop1.dismiss(true);
                }
                if (mSortPop2.isShow()) {
                    mSortPop2.dismiss(true);
                }
                if (mLocationPop.isShow()) {
                    mLocationPop.dismiss(true);
                }
                break;
            case R.id.btn_search:// 搜索
                Intent intent1 = new Intent(mActivity, SearchActivity.class);
                // Started with request code 1004, the same value onActivityResult checks as a
                // result code.
                startActivityForResult(intent1, 1004);
                break;
            case R.id.empty_view:
                mRefreshableView.Refresh();
                break;
        }
    }

    /**
     * A new AMap fix updates the title and the area popup's data, then reloads the list for the
     * new position.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        refreshTitleText();
        mLocationPop.refreshData();
        mRefreshableView.Refresh();
    }

    /**
     * The android.location callbacks below are empty; only the AMapLocation overload acts on a
     * fix.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

}
