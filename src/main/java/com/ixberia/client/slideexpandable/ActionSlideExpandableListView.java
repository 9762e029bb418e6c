/*
 * Wraps the app's adapter so each row's toggle button opens its panel and closes the one that was
 * open. Each toggle is tagged with its position when its row is bound, and showOpenRow reads those
 * tags to update the rows on screen after a click. mOpenPosition is the only shared state: getView
 * reads it for newly bound rows, while the click listener and setAdapter change it.
 */
package com.ixberia.client.slideexpandable;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixberia.client.R;

/**
 * A list whose rows carry a hidden panel (R.id.expandable) that the row's R.id.expandable_toggle_button
 * opens and closes; at most one row is open at a time.
 */
public class ActionSlideExpandableListView extends ListView {
    /**
     * Position of the open row; -1 means none.
     */
    private int mOpenPosition = -1;

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A new adapter starts with every row closed, so an open position from the old data is not
        // carried over.
        mOpenPosition = -1;
        // The app's adapter itself is left untouched, and a null adapter passes straight through.
        super.setAdapter(adapter == null ? null : new ExpandableAdapter(adapter));
    }

    /**
     * Shows each visible row's panel only when it is the open row.
     */
    private void showOpenRow() {
        for (int i = 0; i < getChildCount(); i++) {
            View toggle = getChildAt(i).findViewById(R.id.expandable_toggle_button);
            View expandable = getChildAt(i).findViewById(R.id.expandable);
            // Rows that have no tag were never bound by the wrapper, so they are left alone.
            if (toggle != null && expandable != null && toggle.getTag(R.id.expandable) != null) {
                // The tag is compared rather than the child index, because after scrolling child 0
                // can hold any position.
                expandable.setVisibility((Integer) toggle.getTag(R.id.expandable) == mOpenPosition ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Passes everything to the app's adapter and wires each row's toggle button.
     */
    private class ExpandableAdapter implements ListAdapter {
        private final ListAdapter mAdapter;

        ExpandableAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = mAdapter.getView(position, convertView, parent);
            View toggle = view.findViewById(R.id.expandable_toggle_button);
            View expandable = view.findViewById(R.id.expandable);
            if (toggle != null && expandable != null) {
                // This is set on every bind because a recycled view may still carry the tag of the
                // position it showed before.
                toggle.setTag(R.id.expandable, position);
                // A row whose toggle is not visible keeps whatever panel visibility the app's
                // adapter gave it.
                if (toggle.getVisibility() == View.VISIBLE) {
                    expandable.setVisibility(position == mOpenPosition ? View.VISIBLE : View.GONE);
                }
                // The listener is replaced on every bind so it captures this row's position.
                // Clicking the open row sets -1, which closes it; clicking another row moves the
                // open position there.
                toggle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOpenPosition = mOpenPosition == position ? -1 : position;
                        showOpenRow();
                    }
                });
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the app's adapter, so its notifyDataSetChanged still
            // refreshes this list.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
