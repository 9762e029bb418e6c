/*
 * Stacks a status header above a PullUpRefreshListView and turns a downward drag at the top of the
 * list into a refresh request. onInterceptTouchEvent decides when to take the gesture from the
 * list, and onTouchEvent updates the header text and calls Refresh on release. The mRefreshing and
 * mRefreshAgain flags collapse overlapping requests into at most one queued refresh.
 */
package com.ixberia.client.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberia.client.R;

/**
 * A list with pull-down to refresh above it and the PullUpRefreshListView's pull-up to load more.
 * Refresh() shows the header and asks the listener for a refresh; the listener ends it with
 * finishRefreshing, and a load more with finishLoadMore.
 */
public class RefreshableView extends LinearLayout implements PullUpRefreshListView.PullToLoadMoreListener {
    private TextView mHeader;
    private PullUpRefreshListView mListView;
    private PullToRefreshListener mListener;
    private boolean mRefreshing;
    /**
     * Set when Refresh is called during a refresh; finishRefreshing consumes it to run exactly one
     * more.
     */
    private boolean mRefreshAgain;
    /**
     * Y of the last ACTION_DOWN seen while intercepting; onTouchEvent measures the drag from it.
     */
    private float mDownY;
    private int mTouchSlop;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = new TextView(context);
        mHeader.setGravity(android.view.Gravity.CENTER);
        mHeader.setTextColor(getResources().getColor(R.color.common_text_gray));
        mHeader.setHeight(getResources().getDimensionPixelSize(R.dimen.topbar_height));
        mHeader.setVisibility(View.GONE);
        addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mListView = new PullUpRefreshListView(context);
        // Load-more requests from the list come back through onLoadMore and are passed on to the
        // refresh listener.
        mListView.setOnLoadMoreListener(this);
        addView(mListView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnRefreshListener(PullToRefreshListener listener) {
        mListener = listener;
    }

    public PullUpRefreshListView getListView() {
        return mListView;
    }

    /**
     * Starts a refresh; asked while one is running, it starts another when that one ends.
     */
    public void Refresh() {
        if (mRefreshing) {
            mRefreshAgain = true;
            return;
        }
        // The flag is set before the listener runs, so a Refresh call made from inside onRefresh
        // is queued rather than nested.
        mRefreshing = true;
        mHeader.setText(R.string.refresh_ing);
        mHeader.setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.onRefresh(this);
        }
    }

    /**
     * Ends a refresh; noMore stops loading more until the next refresh.
     */
    public void finishRefreshing(boolean keepHeader, boolean noMore) {
        mRefreshing = false;
        mHeader.setVisibility(keepHeader ? View.VISIBLE : View.GONE);
        // noMore goes to the list, so its load-more state is reset or stopped together with the
        // refresh.
        mListView.finishLoadMore(noMore);
        if (mListener != null) {
            mListener.setLastUpdateTime(this, System.currentTimeMillis());
        }
        // The queued request runs only after mRefreshing is cleared, so it starts a real refresh
        // instead of queuing again.
        if (mRefreshAgain) {
            mRefreshAgain = false;
            Refresh();
        }
    }

    public void finishLoadMore(boolean noMore) {
        mListView.finishLoadMore(noMore);
    }

    @Override
    public void onLoadMore(PullUpRefreshListView listView) {
        if (mListener != null) {
            mListener.onLoadMore(this);
        }
    }

    /**
     * The first row must be shown and not scrolled up past the top; an empty list counts as at the
     * top.
     */
    private boolean isListAtTop() {
        return mListView.getFirstVisiblePosition() == 0
                && (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // The gesture is taken only when no refresh is running, the list cannot scroll further
            // up and the finger has moved down past the touch slop; otherwise the list scrolls as
            // usual.
            return !mRefreshing && isListAtTop() && ev.getY() - mDownY > mTouchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With a 48px header and an 8px slop, a drag more than 56px below the down point arms the
        // refresh.
        boolean release = ev.getY() - mDownY > mHeader.getHeight() + mTouchSlop;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mHeader.setText(release ? R.string.refresh_release : R.string.refresh_pull);
                mHeader.setVisibility(View.VISIBLE);
                return true;
            case MotionEvent.ACTION_UP:
                // The pull header hides on lift; when triggered, Refresh shows it again with its
                // running text.
                mHeader.setVisibility(View.GONE);
                if (release) {
                    Refresh();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mHeader.setVisibility(View.GONE);
                return true;
        }
        return true;
    }

    public interface PullToRefreshListener {
        void onRefresh(RefreshableView view);

        void onLoadMore(RefreshableView view);

        long getLastUpdateTime(RefreshableView view);

        void setLastUpdateTime(RefreshableView view, long time);
    }
}
