/*
 * Extends ActionSlideExpandableListView so that a footer appears and a listener is asked for more
 * rows when a scroll settles at the end of the adapter. onScroll records the position just past
 * the last visible row. onScrollStateChanged compares that position with the adapter count, shows
 * or re-attaches the footer, and fires onLoadMore. It fires again only after finishLoadMore clears
 * the loading flag. finishLoadMore(true) stops further requests, and touch interception leaves
 * mostly horizontal drags to child views.
 */
package com.ixberia.client.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.ixberia.client.R;
import com.ixberia.client.slideexpandable.ActionSlideExpandableListView;

/**
 * ExpanableListView with pulling up to refresh.
 */
public class PullUpRefreshExpanableListView extends ActionSlideExpandableListView implements AbsListView.OnScrollListener {
    private Context context;

    private View mFooter;
    /**
     * True while mFooter is attached to the list; init leaves it false through finishLoadMore.
     */
    boolean mFooterAdded = true;
    private boolean mLoadEnd;

    /**
     * One past the last visible row, e.g. first 5 with 10 visible gives 15.
     */
    private int mLastVisibleItem;

    /**
     * Set when onLoadMore fires and cleared only by finishLoadMore, so at most one request is
     * pending.
     */
    private boolean mLoading;

    private OnScrollListener mExternalOnScrollListener;

    private PullToLoadMoreListener mOnLoadMoreListener;

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                yDistance = xDistance = 0f;
                xLast = ev.getX();
                yLast = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();

                xDistance += Math.abs(curX - xLast);
                yDistance += Math.abs(curY - yLast);
                xLast = curX;
                yLast = curY;

                if (xDistance > yDistance) {
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public PullUpRefreshExpanableListView(Context context) {
        super(context);
        init(context);
    }

    public PullUpRefreshExpanableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullUpRefreshExpanableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Init ExpanableListView, add the loading view.
     * 
     * @param context
     *            Context
     */
    void init(Context context) {
        this.context = context;
        mLoadEnd = false;
        // Inflated against this list without attaching, so the footer gets list layout params.
        mFooter = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_footer, this, false);
        addFooterView(mFooter);
        // Detaches the footer again and resets mFooterAdded and mLoading, so the list starts with
        // no footer shown.
        finishLoadMore();
        setOnScrollListener(this);
    }

    /**
     * Finish loading data.
     */
    public void finishLoadMore() {
        removeFooterView(mFooter);
        mFooterAdded = false;
        mLoading = false;
    }

    /**
     * Finish loading data, if no more data, set param to true.
     * 
     * @param noMore
     *            Boolean
     */
    public void finishLoadMore(boolean noMore) {
        // Same as finishLoadMore() but also sets mLoadEnd; passing true makes onScrollStateChanged
        // skip all loading until this is called with false.
        removeFooterView(mFooter);
        mFooterAdded = false;
        mLoadEnd = noMore;
        mLoading = false;
    }

    public void setExternalOnScrollListener(OnScrollListener l) {
        mExternalOnScrollListener = l;
    }

    public void setOnLoadMoreListener(PullToLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    @Override
    public Object getItemAtPosition(int position) {
        return super.getItemAtPosition(position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastVisibleItem = firstVisibleItem + visibleItemCount;
        if (mExternalOnScrollListener != null) {
            mExternalOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            // With 20 rows and rows 10 to 19 visible, mLastVisibleItem is 20 and the test passes;
            // a null adapter throws here and is caught below.
            if (getAdapter().getCount() <= mLastVisibleItem && !mLoadEnd) {
                // An attached footer is only made visible; otherwise it is attached again.
                if (mFooterAdded && getAdapter().getCount() > 0) {
                    mFooter.setVisibility(View.VISIBLE);
                } else {
                    addFooterView(mFooter);
                    mFooterAdded = true;
                }
                // Without a listener or rows, and with nothing pending, the footer is removed
                // again.
                if (mOnLoadMoreListener != null && getAdapter().getCount() > 0 && !mLoading) {
                    mOnLoadMoreListener.onLoadMore(this);
                    mLoading = true;
                } else if (!mLoading) {
                    finishLoadMore();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the load-more block threw, so the external listener always sees state
        // changes.
        if (mExternalOnScrollListener != null) {
            mExternalOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Implementers fetch data and must call finishLoadMore on this list before another request can
     * fire.
     */
    public interface PullToLoadMoreListener {
        void onLoadMore(PullUpRefreshExpanableListView listView);
    }
    private float xDistance, yDistance, xLast, yLast;

}
