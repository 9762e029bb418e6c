/*
 * Shows one marketplace listing: an image pager, seller header, price, text, location, an optional
 * voice recording, and a paged comment list with a comment box. The listing arrives either as a
 * parcelable extra or as an id that is fetched. initView builds the views and calls bindData once
 * with whatever listing it has. getData then re-fetches by id and calls bindData again. bindData
 * starts getCommentData, which stores the paging state that onLoadMore reads. Comment, favorite
 * and unfavorite requests share one progress dialog that is closed through dismiss(), and player
 * callbacks drive the play icon's animation.
 */
package com.ixberia.client.ui.activity;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.ixberia.client.R;
import com.ixberia.client.adapter.AdapterPager;
import com.ixberia.client.adapter.CommentAdapter;
import com.ixberia.client.base.App;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.market.OrmComment;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.ormlite.market.OrmMarketMain;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.player.MusicTrack;
import com.ixberia.client.player.PlayerEngineListener;
import com.ixberia.client.player.PlayerManager;
import com.ixberia.client.player.Playlist;
import com.ixberia.client.ui.view.CirclePageIndicator;
import com.ixberia.client.ui.view.MyTextView;
import com.ixberia.client.ui.view.PullUpRefreshListView;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.MRadarRestClient;
import com.ixberia.client.utils.Pcm2Amr;
import com.ixberia.client.utils.ScreenUtils;
import com.ixberia.client.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Acts as the click handler for its own buttons, the load-more listener for the comment list, and
 * the player listener, so the recording icon can animate while a track plays.
 */
public class CommodityInfoActivity extends BaseActivity implements View.OnClickListener, PullUpRefreshListView.PullToLoadMoreListener, PlayerEngineListener {
    /**
     * Null until an intent extra or the fetch in getData supplies a listing; every user action
     * checks it, or the methods it calls do.
     */
    private OrmMarket mOrmMarket;
    private ViewPager mViewPager;
    private AdapterPager mAdapterPager;
    private List<FrameLayout> mViews;
    private TextView tv_money, tv_user, tv_phone, tv_head_user;
    private ImageView iv_user;
    private TextView tv_time;
    private TextView tv_title;
    private MyTextView tv_content;
    private TextView tv_location1;
    private TextView tv_location2;
    private CirclePageIndicator mPageIndicator;
    /**
     * Screen width in pixels, set in initHeadView; bindData uses it for both the width and the
     * height of each pager image.
     */
    private int width;
    private Button btn_fav;
    private PullUpRefreshListView mPullUpRefreshListView;
    private CommentAdapter mCommentAdapter;
    private List<OrmComment> mOrmComments;
    private LinearLayout linear_root, linear_edit;
    private EditText mEditText;
    private View tv_send;
    private TextView tv_play;
    private LinearLayout linear_play;
    private ImageView iv_play;
    private List<String> list_imgs;
    /**
     * Paging state taken from the last comment response's _meta and _links; onLoadMore only
     * requests more while currentPage is below totalPage and nextUrl is non-empty.
     */
    private int currentPage;
    private int totalPage;
    private String nextUrl;
    private ProgressDialog mProgressDialog;
    /**
     * Non-null only after onTrackPreparing has started the play animation; the stop and error
     * callbacks stop it and clear it.
     */
    private AnimationDrawable anim_play;
    /**
     * Opened with the user id current at creation and released in onDestroy; the favorite handlers
     * use it to keep a locally stored copy of the listing in step with the server.
     */
    private SalesHelperAware mSalesHelperAware;
    private String post_id;


    /**
     * Opens the screen with a complete listing, so it renders at once; there is no post_id extra,
     * so getData makes no request.
     */
    public static void toActivity(Context context, OrmMarket ormMarket) {
        MobclickAgent.onEvent(context, "goods_detail");
        Intent intent = new Intent(context, CommodityInfoActivity.class);
        intent.putExtra("market", ormMarket);
        context.startActivity(intent);
    }

    /**
     * Opens the screen with only an id; until getData's response arrives, mOrmMarket stays null
     * and the buttons that need it show a loading toast.
     */
    public static void toActivity(Context context, String post_id) {
        MobclickAgent.onEvent(context, "goods_detail");
        Intent intent = new Intent(context, CommodityInfoActivity.class);
        intent.putExtra("post_id", post_id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commondity_info);
        mSalesHelperAware = new SalesHelperAware(this, LoginInfo.UID);
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        // One dialog shared by the comment, favorite and unfavorite requests; each request's
        // onFinish closes it through dismiss().
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.mysend_del_tip));
        // Either extra may be missing; which toActivity overload was used decides whether the
        // screen starts filled or waits for getData.
        mOrmMarket = getIntent().getParcelableExtra("market");
        post_id = getIntent().getStringExtra("post_id");
        mViews = new ArrayList<>();
        mOrmComments = new ArrayList<>();
        // topbar
        findViewById(R.id.topbar_left_btn).setOnClickListener(mOnClickListener);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.iv_phone).setOnClickListener(this);
        findViewById(R.id.iv_message).setOnClickListener(this);

        tv_send = findViewById(R.id.tv_send);
        tv_send.setOnClickListener(this);
        linear_edit = (LinearLayout) findViewById(R.id.linear_edit);
        linear_root = (LinearLayout) findViewById(R.id.linear);
        mEditText = (EditText) findViewById(R.id.edit);
        // Lets the keyboard's send action take the same path as tapping the send view, so both run
        // sendComment.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    tv_send.performClick();
                    return true;
                }
                return false;
            }
        });
        // Runs on every layout pass and compares the window's full height with this layout's
        // height. For example, root 1920 px and layout 1100 px give a difference of 820, so the
        // comment bar is shown; with no keyboard the two heights are close and the bar fades out.
        // The threshold of 100 is raw pixels.
        linear_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int rootHeight = linear_root.getRootView().getHeight(); // 可以看到的屏幕高度
                int viewHeight = linear_root.getHeight();
                int heightDiffe = rootHeight - viewHeight;
                // a large difference means the soft keyboard is shown
                if (heightDiffe > 100) {
                    showEdit();
                } else {
                    hideEdit();
                }
            }
        });
        btn_fav = (Button) findViewById(R.id.btn_fav);
        btn_fav.setOnClickListener(this);

        // tv
        tv_user = (TextView) findViewById(R.id.tv_user);
        tv_phone = (TextView) findViewById(R.id.tv_phone);

        mPullUpRefreshListView = (PullUpRefreshListView) findViewById(R.id.pulluplistview);
        mPullUpRefreshListView.setOnLoadMoreListener(this);
        // The header must be built by initHeadView before bindData runs, because bindData writes
        // into its views and its pager adapter; passing false makes the header not selectable.
        View headview = LayoutInflater.from(this).inflate(R.layout.headview_commondityinfo, null);
        initHeadView(headview);
        mPullUpRefreshListView.addHeaderView(headview, null, false);
        mCommentAdapter = new CommentAdapter(this, mOrmComments);
        mPullUpRefreshListView.setHeaderDividersEnabled(false);
        mPullUpRefreshListView.setAdapter(mCommentAdapter);
        // Registers this screen as the player's listener; onDestroy sets it back to null.
        PlayerManager.getInstance().setPlayEngineListener(this);

        // bindData first shows a listing passed as an extra, and does nothing when the extra is
        // absent; getData then loads by id when one was given.
        bindData();
        getData();
    }

    /**
     * Only runs when an id was passed. On success it keeps the first parsed listing; an empty
     * result leaves mOrmMarket unchanged, and bindData is still called.
     */
    private void getData() {
        if (!TextUtils.isEmpty(post_id)) {
            String url = "https://api.shop.example/postss/" + post_id;
            MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    List<OrmMarket> list = OrmMarket.parseJson(response, OrmMarket.class);
                    Logger.e(TAG, "SIZE:" + list.size());
                    if (list.size() > 0) {
                        mOrmMarket = list.get(0);
                    }
                    bindData();
                }
            });
        }
    }

    /**
     * Fills every header view from mOrmMarket, builds one pager page per image, and then loads the
     * first page of comments. A duration of "0" or empty hides the play row; "12" shows 12" next
     * to the play icon.
     */
    private void bindData() {
        if (mOrmMarket != null) {
            if (!mOrmMarket.getDuration().equals("0") && !TextUtils.isEmpty(mOrmMarket.getDuration())) {
                linear_play.setVisibility(View.VISIBLE);
                tv_play.setText(mOrmMarket.getDuration() + "\"");
            } else {
                linear_play.setVisibility(View.GONE);
            }
            btn_fav.setBackgroundResource(mOrmMarket.isFav() ? R.drawable.common_fav_pre : R.drawable.common_fav_nor);
            tv_user.setText(mOrmMarket.getObj_name());
            // imgs
            list_imgs = new ArrayList<>();
            list_imgs.addAll(OrmMarket.getImageUrl(mOrmMarket.getList_imgs()));
            tv_money.setText(mOrmMarket.getMoney());
            // head
            ImgUtils.display(iv_user, mOrmMarket.getObj_icon());
            tv_head_user.setText(mOrmMarket.getObj_name());
            tv_time.setText(Utils.getCommodityTime(this, mOrmMarket.getTime()));
            tv_title.setText(mOrmMarket.getTitle());
            tv_content.setTextColor(getResources().getColor(R.color.common_text_gray));
            tv_content.setMaxLines(100);
            tv_content.setText(mOrmMarket.getContent());
            // Fixes the content height at 20 dp per wrapped line. Lines are counted with autoSplit
            // against the screen width minus 45 dp, so three lines give 60 dp.
            LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) tv_content.getLayoutParams();
            String content[] = autoSplit(mOrmMarket.getContent(), ScreenUtils.getScreenW() - Utils.dip2px(this, 45));
            params1.height = Utils.dip2px(this, 20) * content.length;
            tv_content.setLayoutParams(params1);
            // location
            tv_location1.setText(mOrmMarket.getCity());
            tv_location2.setText(mOrmMarket.getVillage());
            tv_phone.setText(mOrmMarket.getPhone());

            // Each page is a square image, width by width, added to mViews, the same list the
            // pager adapter holds, so notifyDataSetChanged below makes the pages appear.
            for (int i = 0; i < list_imgs.size(); i++) {
                FrameLayout frame = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.item_viewpager, null);
                ImageView view = (ImageView) frame.findViewById(R.id.img);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = width;
                params.height = width;
                view.setLayoutParams(params);
                mViews.add(frame);
                // A copy of the index is needed so the click listener can capture it; tapping page
                // 2 opens the image viewer at index 2 of the listing's images.
                final int finalI = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageInfoActivity.toActivity(mContext, mOrmMarket.getList_imgs(), finalI);
                    }
                });
                ImgUtils.display(view, list_imgs.get(i));
            }
            // Comments are loaded only after a listing is bound, because their URL needs its post
            // id.
            mAdapterPager.notifyDataSetChanged();
            getCommentData();
        }
    }

    /**
     * Counts how text wraps at the given pixel width, measured with the small text size. Text that
     * fits returns as one line. Otherwise end grows one character at a time; when start..end
     * measures wider than width, that span, including the character that crossed the limit,
     * becomes a line and start moves to end. The array is sized ceil(total width / line width);
     * for example, 250 px of text at 100 px gives 3 slots. The caller reads only its length.
     */
    private String[] autoSplit(String content, float width) {
        Logger.e(TAG, "width:" + width);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));
        mPaint.setColor(getResources().getColor(R.color.main_item_time));
        int length = content.length();
        float measureText = mPaint.measureText(content);
        if (measureText <= width) {
            return new String[]{content};
        }
        int start = 0, end = 1, i = 0;
        int lines = (int) Math.ceil(measureText / width);
        String[] lineTexts = new String[lines];
        while (start < length) {
            if (mPaint.measureText(content, start, end) > width) {
                lineTexts[i++] = (String) content.subSequence(start, end);
                start = end;
            }
            if (end == length) {
                lineTexts[i] = (String) content.subSequence(start, end);
                break;
            }
            end += 1;
        }
        return lineTexts;
    }


    /**
     * Looks up the header's views and sizes the pager to the full screen width and half as tall;
     * for example, 1080 px wide gives 540 px tall. The adapter wraps mViews, which is still empty
     * here and filled later by bindData.
     */
    private void initHeadView(View headview) {
        mViewPager = (ViewPager) headview.findViewById(R.id.viewpager);
        headview.findViewById(R.id.tv_edit).setOnClickListener(this);
        width = ScreenUtils.getScreenW();
        ViewGroup.LayoutParams layoutParams = mViewPager.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width / 2;
        mViewPager.setLayoutParams(layoutParams);

        mAdapterPager = new AdapterPager(mViews);
        mViewPager.setAdapter(mAdapterPager);

        mPageIndicator = (CirclePageIndicator) headview.findViewById(R.id.indicator);
        mPageIndicator.setSnap(true);
        // Unselected dots and their outline are half-transparent white, and the current page's dot
        // is opaque white.
        mPageIndicator.setPageColor(0x80FFFFFF);
        mPageIndicator.setFillColor(0xFFFFFFFF);
        mPageIndicator.setStrokeColor(0x80FFFFFF);
        mPageIndicator.setViewPager(mViewPager);

        tv_money = (TextView) headview.findViewById(R.id.tv_money);
        iv_user = (ImageView) headview.findViewById(R.id.iv_user);
        tv_head_user = (TextView) headview.findViewById(R.id.tv_user);
        tv_time = (TextView) headview.findViewById(R.id.tv_time);
        tv_title = (TextView) headview.findViewById(R.id.tv_title);
        tv_content = (MyTextView) headview.findViewById(R.id.tv_content);

        tv_location1 = (TextView) headview.findViewById(R.id.tv_location1);
        tv_location2 = (TextView) headview.findViewById(R.id.tv_location2);

        headview.findViewById(R.id.tv_edit).setOnClickListener(this);

        tv_play = (TextView) headview.findViewById(R.id.tv_play);
        tv_play.setOnClickListener(this);
        linear_play = (LinearLayout) headview.findViewById(R.id.linear_play);
        linear_play.setOnClickListener(this);
        iv_play = (ImageView) headview.findViewById(R.id.iv_play);
    }

    /**
     * Makes the edit box focusable, focuses it and asks for the keyboard; the keyboard's
     * appearance then makes the layout listener fade the comment bar in.
     */
    private void editClicked() {
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) mEditText.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mEditText, 0);
    }

    /**
     * Fades the comment bar to transparent over 500 ms and sets it GONE only when the fade ends.
     * Where View.animate is not available, the NoSuchMethodError path hides it at once.
     */
    private void hideEdit() {
        try {
            linear_edit.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    linear_edit.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        } catch (NoSuchMethodError e) {
            linear_edit.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the bar VISIBLE when the fade starts, so the rise in alpha can be seen; the catch
     * shows it directly where the animate API is absent.
     */
    private void showEdit() {
        try {
            linear_edit.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    linear_edit.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        } catch (NoSuchMethodError e) {
            linear_edit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every touch closes the keyboard before normal dispatch, so a tap anywhere leads the layout
     * listener to hide the comment bar.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        closeInput();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * When nothing has focus, getCurrentFocus returns null and the resulting exception is caught
     * and logged, so the touch still dispatches.
     */
    private void closeInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            try {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks run in order: not logged in opens the login screen, empty text gives a toast, and an
     * unloaded listing gives the loading toast. The post sends the seller's id, the text and the
     * post id. On success the box is cleared and comments reload from page one; onFinish closes
     * the dialog whether the request succeeds or fails.
     */
    private void sendComment() {
        if (TextUtils.isEmpty(LoginInfo.UID)) {
            LoginActivity.toActivity(this);
            return;
        }
        final String content = mEditText.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Utils.toast(R.string.edit_not_empty);
        } else {
            if (mOrmMarket == null) {
                Utils.toast(R.string.commodityinfo_loading);
            } else {
                MobclickAgent.onEvent(this, "goods_comment");
                mProgressDialog.show();
                RequestParams params = new RequestParams();
                params.put("to_uid", mOrmMarket.getObj_uid());
                params.put("content", content);
                params.put("posts_id", mOrmMarket.getPostId());
                MRadarRestClient.post("https://api.shop.example/messageboards", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.e(TAG, "response:" + response.toString());
                        Utils.toast(R.string.dosuccess);
                        mEditText.setText("");
                        getCommentData();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Utils.toast(R.string.dofail);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismiss();
                    }
                });
            }
        }
    }

    /**
     * Replaces the comment list rather than appending to it, then stores currentPage and pageCount
     * from _meta, each 0 when missing. It also stores _links.next.href as nextUrl, which becomes
     * empty when there is no next link.
     */
    private void getCommentData() {
        if (mOrmMarket != null) {
            String url = "https://api.shop.example/messageboards/viewbypostsid/" + mOrmMarket.getPostId();
            MRadarRestClient.get(url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    mOrmComments.clear();
                    mOrmComments.addAll(OrmComment.parseJson(response));
                    mCommentAdapter.notifyDataSetChanged();
                    // _meta
                    JSONObject meta = response.optJSONObject("_meta");
                    currentPage = meta == null ? 0 : meta.optInt("currentPage", 0);
                    totalPage = meta == null ? 0 : meta.optInt("pageCount", 0);

                    // _links,next
                    JSONObject links = response.optJSONObject("_links");
                    if (links != null) {
                        JSONObject next = links.optJSONObject("next");
                        nextUrl = next == null ? "" : next.optString("href");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            });
        }
    }

    /**
     * @see 收藏
     */
    private void collect() {
        // A logged-out user is sent to the login screen with a toast. A listing already marked
        // favorite goes to delCollect instead, so the one button toggles both ways.
        if (TextUtils.isEmpty(LoginInfo.UID)) {
            LoginActivity.toActivity(this);
            Utils.toast(R.string.myinfo_not_login);
            return;
        }
        if (mOrmMarket == null) {
            Utils.toast(R.string.commodityinfo_loading);
        } else {
            if (mOrmMarket.isFav()) {
                delCollect();
            } else {
                mProgressDialog.show();
                RequestParams params = new RequestParams();
                params.put("obj_id", mOrmMarket.getPostId());
                // The favorite counts as set only when the JSON reply parses to at least one
                // listing with its favorite flag on; any other reply shows the failure toast.
                MRadarRestClient.post("https://api.shop.example/collectpostss", params, new JsonHttpResponseHandler() {


                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Logger.e(TAG, "on fail:" + responseString);
                        Utils.toast(R.string.dofail);
                    }

                    // A reply body that arrives as plain text is only logged, with no toast and no
                    // change of state.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Logger.e(TAG, "on success:" + responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        List<OrmMarket> markets = OrmMarket.parseJson(response, OrmMarket.class);
                        if (markets.size() > 0 && markets.get(0).isFav()) {
                            mOrmMarket.setFav(true);
                            MobclickAgent.onEvent(mContext, "goods_mark");
                            try {

                                // The local row is updated only when a row with this post id
                                // already exists, so a listing not stored locally is not inserted
                                // here; a database error is logged and the button still updates.
                                if (mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMain().queryBuilder().where().eq("post_id", mOrmMarket.getPostId()).countOf() > 0) {
                                    mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMain().update(OrmMarketMain.getOrmMain(mOrmMarket));
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            btn_fav.setBackgroundResource(mOrmMarket.isFav() ? R.drawable.common_fav_pre : R.drawable.common_fav_nor);
                            Utils.toast(R.string.dosuccess);
                        } else {
                            Utils.toast(R.string.dofail);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismiss();
                    }
                });
            }
        }
    }

    /**
     * @see 取消收藏
     */
    private void delCollect() {
        // Sends a delete for this post's favorite; the server's plain-text body must be exactly
        // "1" for the flag to clear. A failed request is only logged, with no toast.
        mProgressDialog.show();
        MRadarRestClient.delete("https://api.shop.example/collectpostss/" + mOrmMarket.getPostId(), null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e(TAG, "on fail:" + responseString);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.e(TAG, "on success:" + responseString);
                if (responseString.equals("1")) {
                    mOrmMarket.setFav(false);
                    try {
                        if (mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMain().queryBuilder().where().eq("post_id", mOrmMarket.getPostId()).countOf() > 0) {
                            mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMain().update(OrmMarketMain.getOrmMain(mOrmMarket));
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // The button image is derived from the flag, so it always matches the state
                    // just stored.
                    btn_fav.setBackgroundResource(mOrmMarket.isFav() ? R.drawable.common_fav_pre : R.drawable.common_fav_nor);
                    Utils.toast(R.string.dosuccess);
                } else {
                    Utils.toast(R.string.dofail);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the dialog makes dismiss() a no-op for callbacks that arrive after the screen is
        // gone. A dialog still showing is closed first, and the player drops this screen.
        dismiss();
        mProgressDialog = null;
        // Unregistering stops player callbacks from touching this screen's views after it is gone.
        PlayerManager.getInstance().setPlayEngineListener(null);
        mSalesHelperAware.release();
        // Stops a recording that is still playing so sound does not outlive the screen; errors
        // from the player service are logged, not thrown.
        try {
            if (App.getInstance().getIPlayerService().isPlaying()) {
                App.getInstance().getIPlayerService().stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works after onDestroy has nulled the dialog, and when the dialog is not showing.
     */
    private void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * @see 试听录音
     */
    private void playRecord() {
        // Acts as a toggle: a tap while anything is playing only stops playback and returns.
        try {
            if (App.getInstance().getIPlayerService().isPlaying()) {
                App.getInstance().getIPlayerService().stop();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recordings are cached at a local path derived from the record URL; prefixing "" makes a
        // null URL become the text "null" instead of throwing.
        final String path = Pcm2Amr.getHumPath("" + mOrmMarket.getRecordUrl());
        File file = new File(path);
        // A cached file is played by replacing the whole playlist with this single track, so
        // nothing queued earlier plays after it.
        if (file.exists()) {
            MusicTrack track = new MusicTrack();
            track.setMusicPath(path);
            Playlist list = PlayerManager.getInstance().getPlaylist();
            list.clear();
            list.addTrack(track);
            try {
                App.getInstance().getIPlayerService().play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no cached file the recording is downloaded. The file check is repeated when the
            // reply arrives, in case the file was written in the meantime; it is saved only if
            // still absent and then played the same way.
            String url = "https://api.shop.example/audios/download/" + mOrmMarket.getRecordUrl();
            MRadarRestClient.get(url, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String path = Pcm2Amr.getHumPath("" + mOrmMarket.getRecordUrl());
                    File file = new File(path);
                    if (!file.exists()) {
                        Utils.saveFile(path, responseBody);
                    }
                    MusicTrack track = new MusicTrack();
                    track.setMusicPath(path);
                    Playlist list = PlayerManager.getInstance().getPlaylist();
                    list.clear();
                    list.addTrack(track);
                    try {
                        App.getInstance().getIPlayerService().play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Utils.toast(R.string.dofail);
                }
            });
        }
    }

    /**
     * Dispatches by view id. Message and call need a loaded listing and show the loading toast
     * otherwise; the call button uses ACTION_CALL, which dials the seller's number directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fav:
                collect();
                break;
            case R.id.btn_share:
                ShareActivity.toActivity(CommodityInfoActivity.this, mOrmMarket);
                break;
            case R.id.iv_message:
                if (mOrmMarket == null) {
                    Utils.toast(R.string.commodityinfo_loading);
                } else {
                    MobclickAgent.onEvent(CommodityInfoActivity.this, "chat_user");
                    ConversationActivity.toActivity(CommodityInfoActivity.this,
                            mOrmMarket.getObj_uid(),
                            mOrmMarket.getObj_name(),
                            mOrmMarket.getObj_icon());
                }
                break;
            case R.id.iv_phone:
                if (mOrmMarket == null) {
                    Utils.toast(R.string.commodityinfo_loading);
                } else {
                    MobclickAgent.onEvent(CommodityInfoActivity.this, "phone_user");
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mOrmMarket.getPhone()));
                    startActivity(intent);
                }
                break;
            case R.id.tv_send:
                sendComment();
                break;
            case R.id.linear_play:
                MobclickAgent.onEvent(this, "listen_record");
                playRecord();
                break;
            case R.id.tv_edit:
                editClicked();
                break;
        }
    }

    /**
     * Fetches the next comment page only while pages remain and a next link is known; for example,
     * page 1 of 3 with a link fetches and appends. Otherwise it tells the list at once that there
     * is nothing more.
     */
    @Override
    public void onLoadMore(PullUpRefreshListView view) {

        if (currentPage < totalPage && !TextUtils.isEmpty(nextUrl)) {
            MRadarRestClient.get(nextUrl, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    mOrmComments.addAll(OrmComment.parseJson(response));
                    mCommentAdapter.notifyDataSetChanged();
                    // _meta
                    JSONObject meta = response.optJSONObject("_meta");
                    currentPage = meta == null ? 0 : meta.optInt("currentPage", 0);
                    totalPage = meta == null ? 0 : meta.optInt("pageCount", 0);
                    // _links,next
                    JSONObject links = response.optJSONObject("_links");
                    if (links != null) {
                        JSONObject next = links.optJSONObject("next");
                        nextUrl = next == null ? "" : next.optString("href");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Passes true once the last page is reached, for example currentPage 3 of 3,
                    // so the list stops offering to load more.
                    mPullUpRefreshListView.finishLoadMore(currentPage >= totalPage);
                }
            });
        } else {
            mPullUpRefreshListView.finishLoadMore(true);
        }
    }

    @Override
    public void onTrackStart(MusicTrack musicTrack) {

    }

    @Override
    public void onTrackPause(MusicTrack musicTrack) {

    }

    @Override
    public void onTrackStop(MusicTrack musicTrack) {
        // Only a running animation is stopped; the icon then returns to its static background and
        // the reference is cleared so a later track can start a fresh one.
        if (anim_play != null && anim_play.isRunning()) {
            anim_play.stop();
            anim_play = null;
            iv_play.setBackgroundResource(R.drawable.commondify_record_bg);
        }
    }

    @Override
    public void onTrackResume(MusicTrack musicTrack) {

    }

    @Override
    public void onTrackBuffering(int percent) {

    }

    @Override
    public void onTrackProgress(long miliSeconds) {

    }

    @Override
    public boolean onTrackError(int errorCode, MusicTrack musicTrack) {
        // Same reset as onTrackStop, so a failed track does not leave the icon animating.
        if (anim_play != null && anim_play.isRunning()) {
            anim_play.stop();
            anim_play = null;
            iv_play.setBackgroundResource(R.drawable.commondify_record_bg);
        }
        return false;
    }

    @Override
    public void onTrackPreparing(MusicTrack musicTrack) {
        // Sets the animated background and starts it; the cast needs that drawable resource to be
        // an AnimationDrawable, and the reference is kept so the stop and error callbacks can end
        // it.
        iv_play.setBackgroundResource(R.drawable.anim_play_amr);
        anim_play = (AnimationDrawable) iv_play.getBackground();
        anim_play.start();
    }

    @Override
    public void onTrackPrepared(MusicTrack musicTrack) {

    }

    @Override
    public void onTrackCached(MusicTrack musicTrack) {

    }
}
