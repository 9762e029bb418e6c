/*
 * Shows the signed-in user's own posts in a pull-up list and lets them edit, delete, refresh or
 * share each one. The list is filled first from the local OrmMarketMe table by getData.
 * getDataFromHttp then replaces it with the server's first page and rewrites that table, and each
 * pull-up runs loadMore, which appends the next page and saves it too. mOrmMarkets is the one list
 * the adapter renders, so every path clears it or appends to it and then notifies the adapter. The
 * adapter's row callbacks index into that same list by position, and a delete ends by reloading
 * the list from the database.
 */
package com.ixberia.client.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.MarketAdapter;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.ormlite.location.OrmCity;
import com.ixberia.client.ormlite.location.OrmCommunity;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.ormlite.market.OrmMarketMain;
import com.ixberia.client.ormlite.market.OrmMarketMe;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.ui.view.PullUpRefreshExpanableListView;
import com.ixberia.client.utils.AddSendLocation;
import com.ixberia.client.utils.InfoCacheUtils;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MySendActivity extends BaseActivity implements  PullUpRefreshExpanableListView.PullToLoadMoreListener, MarketAdapter.MarketMoreListener {
    private PullUpRefreshExpanableListView mPullUpRefreshListView;
    private MarketAdapter mMarketAdapter;

    /**
     * The list object handed to the adapter in initView. Every update clears it or appends to it
     * in place and then calls notifyDataSetChanged.
     */
    private List<OrmMarketMe> mOrmMarkets;

    /**
     * Created in getData, which initView calls before any request is sent, so the response
     * handlers and the delete path find it set.
     */
    private SalesHelperAware mSalesHelperAware;

    /**
     * Shared by refresh and delete. onDestroy nulls it so that later dismiss calls do nothing.
     */
    private ProgressDialog mProgressDialog;
    private View empty_view;
    private TextView tv_title;

    /**
     * Opens the login screen instead when LoginInfo.UID is empty, because every request and the
     * local table on this screen are keyed by that UID.
     */
    public static void toActivity(Context context) {
        if (TextUtils.isEmpty(LoginInfo.UID)) {
            LoginActivity.toActivity(context);
        } else {
            MobclickAgent.onEvent(context, "check_publish");
            Intent intent = new Intent(context, MySendActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mysend);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mProgressDialog = new ProgressDialog(this);
        // Created before the adapter is built, so the adapter and this activity hold the same
        // list.
        mOrmMarkets = new ArrayList<>();
        //navigation title
        tv_title = (TextView) findViewById(R.id.topbar_title_tv);
        tv_title.setText(R.string.mysend_title);
        //pull up refresh listview
        mPullUpRefreshListView = (PullUpRefreshExpanableListView) findViewById(R.id.pulluplistview);
        mPullUpRefreshListView.setOnLoadMoreListener(this);
        empty_view = findViewById(R.id.empty_view);
        empty_view.setVisibility(View.GONE);
        empty_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDataFromHttp();
            }
        });

        mMarketAdapter = new MarketAdapter(this, mOrmMarkets, MarketAdapter.MARKET_ME);
        mPullUpRefreshListView.setAdapter(mMarketAdapter);

        // Row buttons in the adapter call back into onEditClicked, onDelClicked, onRefreshClicked
        // and onShareClicked through this listener.
        mMarketAdapter.setListener(this);
        // Cached rows show at once. The network call then overwrites them, and if it fails the
        // cached rows stay on screen.
        getData();
        getDataFromHttp();
    }

    /**
     * Replaces the list with every cached OrmMarketMe row for the current UID. The clear runs
     * inside the try, so on SQLException the list is left empty and the adapter is still notified,
     * which leaves the screen blank.
     */
    private void getData() {
        if (mSalesHelperAware == null) {
            mSalesHelperAware = new SalesHelperAware(this, LoginInfo.UID);
        }
        try {
            mOrmMarkets.clear();
            mOrmMarkets.addAll(mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMe().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mMarketAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the dialog makes dismiss() do nothing for callbacks that arrive after the screen
        // is destroyed. A dialog still showing is closed first.
        dismiss();
        mProgressDialog = null;
    }

    /**
     * Closes the dialog only when it exists and is showing. Several handlers, and onDestroy, can
     * therefore call it without checking first.
     */
    private void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 服务器获取发布数据
     */
    private void getDataFromHttp() {
        // The empty view stays hidden during the request. onFinish shows it again only if the list is
        // still empty, and tapping it retries this request.
        empty_view.setVisibility(View.GONE);
        String url = "https://api.classifieds.example/posts/indexbyuid/"+ LoginInfo.UID;
        MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The server's first page replaces the whole list, including the rows that came
                // from the cache.
                mOrmMarkets.clear();
                mOrmMarkets.addAll(OrmMarket.<OrmMarketMe>parseJson(response, OrmMarketMe.class));
                mMarketAdapter.notifyDataSetChanged();
                try {
                    // The table is cleared before saving, so the cache then holds only this
                    // response's posts. If either step throws, the screen keeps the server data
                    // while the cache may be empty or only partly written.
                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).clearTable(OrmMarketMe.class);
                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).saveSalesMeBatchTasks(mOrmMarkets);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // On failure the list is not touched, so whatever getData loaded stays visible.
                Logger.e(TAG, "onfail:" + responseString);

                Utils.toast(R.string.dofail);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the footer and the empty view are
                // settled on either path.
                mPullUpRefreshListView.finishLoadMore(OrmMarket.isNoMore(OrmMarketMe.class));
                // The empty view shows only when nothing came from the cache or the server.
                // Tapping it runs this request again.
                if (mOrmMarkets.size() == 0) {
                    empty_view.setVisibility(View.VISIBLE);
                }
                dismiss();
            }
        });
    }

    /**
     * 上拉加载更多数据
     */
    private void loadMore() {
        Logger.e(TAG, "loadMore");
        String url = OrmMarket.getNextHref(OrmMarketMe.class);
        Logger.e(TAG, url + "url");
        // Follows my posts' own paging (OrmMarketMe). No next link means there are no further
        // pages. The footer is closed as finished and no request is made.
        if (TextUtils.isEmpty(url)) {
            mPullUpRefreshListView.finishLoadMore(true);
        } else {

            MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // The new page is appended to the list, and only that page is saved. It adds
                    // to the rows the first load wrote and does not clear them.
                    List<OrmMarketMe> list = OrmMarket.<OrmMarketMe>parseJson(response, OrmMarketMe.class);
                    mOrmMarkets.addAll(list);
                    try {
                        mSalesHelperAware.getSalesHelper(LoginInfo.UID).saveSalesMeBatchTasks(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mMarketAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Utils.toast(R.string.dofail);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Runs on both success and failure, so each pull-up ends once its request
                    // ends, with the footer told whether OrmMarketMe paging has finished.
                    mPullUpRefreshListView.finishLoadMore(OrmMarket.isNoMore(OrmMarketMe.class));
                }
            });
        }
    }

    /**
     * 刷新 重新提交发布信息
     *
     * @param mOrmMarket
     */
    private void refresh(OrmMarket mOrmMarket) {
        // Nothing is sent when InfoCacheUtils.isRefresh refuses. The user gets a tip instead.
        if (!InfoCacheUtils.isRefresh(this)) {
            Utils.toast(R.string.mysend_refresh_tip);
        } else {
            mProgressDialog.setMessage(getString(R.string.common_load_more));
            mProgressDialog.show();
            // Builds the post's area string from its stored city, area, children and community
            // info. getRegistRarea then turns the four pieces into the single area_info value.
            AddSendLocation mAddSendLocation = AddSendLocation.getIntance(true);
            OrmCity ormCity = OrmCity.getOrmCity(mOrmMarket.getCity_info());
            OrmArea ormArea = OrmArea.getOrmArea(mOrmMarket.getArea_info());
            OrmChildren ormChildren = OrmChildren.getOrmChildren(mOrmMarket.getChildren_info());
            OrmCommunity ormCommunity = OrmCommunity.getOrmCommunity(mOrmMarket.getCommontify_info());
            mAddSendLocation.setOrmCity(ormCity);
            mAddSendLocation.setOrmArea(ormArea);
            mAddSendLocation.setOrmChildren(ormChildren);
            mAddSendLocation.setOrmCommunity(ormCommunity);
            String area_info = mAddSendLocation.getRegistRarea();

            RequestParams params = new RequestParams();
            params.put("area_info", area_info);
            params.put("exchange_type", "1");
            params.put("category_1_cid", mOrmMarket.getCategory_cid());
            params.put("product_name", mOrmMarket.getTitle());
            params.put("introduction", mOrmMarket.getContent());

            params.put("price", mOrmMarket.getMoney());
            params.put("content_type", "1");
            params.put("text_summary", mOrmMarket.getContent());
            params.put("audio_summary_path", mOrmMarket.getRecordUrl());
            params.put("audio_summary_duration", mOrmMarket.getDuration());
            params.put("phone_num", mOrmMarket.getPhone());
            params.put("lat", Double.valueOf(LoginInfo.LAT));
            params.put("lng", Double.valueOf(LoginInfo.LNG));

            // Six image slots, img_1_path to img_6_path, are always sent. Slots past the post's
            // image count go as empty strings. With 2 images, img_1 and img_2 carry URLs and img_3
            // to img_6 are empty.
            List<String> list = OrmMarket.getImageUrl(mOrmMarket.getList_imgs());
            for (int i = 0; i < 6; i++) {
                if (i > list.size() - 1) {
                    params.put("img_" + (i + 1) + "_path", "");

                } else {
                    params.put("img_" + (i + 1) + "_path", list.get(i));
                }
            }

            // Sends the post's own stored fields back with a PUT to its postId. Only the UID-based
            // location and the current LAT and LNG come from outside the post.
            MRadarRestClient.put("https://api.classifieds.example/postss/" + mOrmMarket.getPostId(), params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Logger.e(TAG, "on fail:" + responseString);
                    dismiss();
                    Utils.toast(R.string.dofail);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Logger.e(TAG, "on success:" + responseString);
                    dismiss();
                    Utils.toast(R.string.dosuccess);
                    // The refresh time is recorded only after a successful PUT. A failed attempt
                    // leaves the saved time unchanged.
                    InfoCacheUtils.saveRefreshTime(mContext);

                }
            });
        }
    }


    @Override
    public void onLoadMore(PullUpRefreshExpanableListView view) {
        // Called by the list when the user pulls up past the last row.
        loadMore();
    }

    /**
     * 编辑
     *
     * @param position
     */
    @Override
    public void onEditClicked(int position) {
        MobclickAgent.onEvent(this, "publish_edit");
        // The position comes from the adapter and indexes mOrmMarkets, which is the list the
        // adapter shows.
        AddSendActivity.toActivity(this, mOrmMarkets.get(position));

    }

    /**
     * 删除
     *
     * @param position
     */
    @Override
    public void onDelClicked(int position) {
        MobclickAgent.onEvent(this, "publish_delete");
        mProgressDialog.setMessage(getString(R.string.mysend_del_tip));
        mProgressDialog.show();
        // The row is captured before the request, so the handler deletes this object even if the
        // list is reloaded while the request runs.
        final OrmMarketMe ormMarketMe = mOrmMarkets.get(position);

        String url = "https://api.classifieds.example/postss/" + ormMarketMe.getPostId();
        MRadarRestClient.delete(url, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e(TAG, "on fail:" + responseString);
                dismiss();
                Utils.toast(R.string.dofail);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.e(TAG, "on success:" + responseString);
                try {
                    // The local row is deleted only after the server delete succeeds. The list is
                    // then reloaded from the database, not fetched again. If the local delete
                    // throws, the failure toast is shown.
                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMe().delete(ormMarketMe);
                    getData();
                    Utils.toast(R.string.dosuccess);
                } catch (SQLException e) {
                    e.printStackTrace();
                    Utils.toast(R.string.dofail);
                }
                dismiss();
            }
        });
    }

    /**
     * 刷新
     *
     * @param position
     */
    @Override
    public void onRefreshClicked(int position) {
        MobclickAgent.onEvent(this, "publish_refresh");
        // The whole post object is passed, so refresh sends that row's stored fields.
        refresh(mOrmMarkets.get(position));
    }

    /**
     * 分享
     *
     * @param position
     */
    @Override
    public void onShareClicked(int position) {
        // Hands the row's post object to the share screen.
        ShareActivity.toActivity(this, mOrmMarkets.get(position));
    }
}
