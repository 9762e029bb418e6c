/*
 * Lists favourite posts from two sources that share mOrmMarkets. initView loads the OrmMarketFav
 * table and then requests the first page. A successful reply replaces both the list and the table,
 * and onLoadMore follows the next-page link, appending to both. Paging state is read from
 * OrmMarket by OrmMarketFav.class, and each request's onFinish tells the list view whether more
 * pages remain. The empty view appears only when a first-page request ends with no rows, and
 * tapping it repeats that request.
 */
package com.ixberia.client.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.MarketAdapter;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.ormlite.market.OrmMarketFav;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.ui.view.PullUpRefreshListView;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.Utils;
import com.ixberia.client.utils.WDUrl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 我的收藏: the signed-in user's favourite posts. The cached table shows first, then the server's
 * first page replaces it; pull-up appends the next pages. Rows open the listing.
 */
public class MyFavActivity extends BaseActivity implements PullUpRefreshListView.PullToLoadMoreListener {
    private PullUpRefreshListView mPullUpRefreshListView;
    private MarketAdapter mMarketAdapter;
    private List<OrmMarketFav> mOrmMarkets;
    private SalesHelperAware mSalesHelperAware;
    private View empty_view;

    public static void toActivity(Context context) {
        // Without a signed-in user, the login screen opens. The analytics event is sent only when
        // the list actually opens.
        if (TextUtils.isEmpty(LoginInfo.UID)) {
            LoginActivity.toActivity(context);
        } else {
            MobclickAgent.onEvent(context, "check_collect");
            context.startActivity(new Intent(context, MyFavActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfav);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // The adapter holds this list, so every update changes it in place and then notifies.
        mOrmMarkets = new ArrayList<>();
        mSalesHelperAware = new SalesHelperAware(this, LoginInfo.UID);
        findViewById(R.id.topbar_left_btn).setOnClickListener(mOnClickListener);
        ((TextView) findViewById(R.id.topbar_title_tv)).setText(R.string.listing_myfav_title);
        empty_view = findViewById(R.id.empty_view);
        // It is hidden at start so it does not flash before the first request answers.
        empty_view.setVisibility(View.GONE);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDataFromHttp();
            }
        });
        mPullUpRefreshListView = (PullUpRefreshListView) findViewById(R.id.pulluplistview);
        mPullUpRefreshListView.setOnLoadMoreListener(this);
        mMarketAdapter = new MarketAdapter(this, mOrmMarkets, MarketAdapter.MARKET_MAIN);
        mPullUpRefreshListView.setAdapter(mMarketAdapter);
        try {
            // A failed cache read only leaves the list empty until the server answers.
            mOrmMarkets.addAll(mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesFav().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mMarketAdapter.notifyDataSetChanged();
        getDataFromHttp();
    }

    private void getDataFromHttp() {
        // The empty view is hidden again on each retry, and onFinish shows it if the list is still
        // empty.
        empty_view.setVisibility(View.GONE);
        MRadarRestClient.get(WDUrl.GET_COLLECT_LIST, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The list is cleared only on success, so a failed request keeps the cached rows
                // on screen.
                mOrmMarkets.clear();
                mOrmMarkets.addAll(OrmMarket.<OrmMarketFav>parseJson(response, OrmMarketFav.class));
                mMarketAdapter.notifyDataSetChanged();
                try {
                    // The table is emptied before saving so that favourites removed on the server
                    // leave the cache. A failure here is only printed and does not affect the list
                    // on screen.
                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).clearTable(OrmMarketFav.class);
                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).saveSalesFavBatchTasks(mOrmMarkets);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.e(TAG, "onfail:" + responseString);
                Utils.toast(R.string.dofail);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // This runs after success or failure and ends the load-more state.
                mPullUpRefreshListView.finishLoadMore(OrmMarket.isNoMore(OrmMarketFav.class));
                // For example, with no cached rows and a failed request the list stays empty, so
                // the empty view shows as a retry button.
                if (mOrmMarkets.size() == 0) {
                    empty_view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onLoadMore(PullUpRefreshListView view) {
        String url = OrmMarket.getNextHref(OrmMarketFav.class);
        // No next link means the last page is already loaded, so the load-more state is closed
        // without a request.
        if (TextUtils.isEmpty(url)) {
            mPullUpRefreshListView.finishLoadMore(true);
            return;
        }
        MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                List<OrmMarketFav> list = OrmMarket.<OrmMarketFav>parseJson(response, OrmMarketFav.class);
                mOrmMarkets.addAll(list);
                try {
                    // Only the new page is saved, without clearing first, so the table grows along
                    // with the list.
                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).saveSalesFavBatchTasks(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mMarketAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // On failure nothing is appended, and the rows already shown stay.
                Utils.toast(R.string.dofail);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mPullUpRefreshListView.finishLoadMore(OrmMarket.isNoMore(OrmMarketFav.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSalesHelperAware.release();
    }
}
