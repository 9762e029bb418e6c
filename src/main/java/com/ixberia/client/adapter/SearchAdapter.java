/*
 * Reads three parallel lists at the same position. The count comes from the community list alone,
 * so the area and district lists must be at least as long or getView fails. A row click goes to
 * the listener set with setListener. That listener receives only the position and must look the
 * result up in the lists itself.
 */
package com.ixberia.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.ormlite.location.OrmArea;
import com.ixberia.client.ormlite.location.OrmChildren;
import com.ixberia.client.ormlite.location.OrmCommunity;

import java.util.List;

/**
 * Search results: the community's name over its area and district. The three lists run in step,
 * one entry per result; a tapped row reports its position.
 */
public class SearchAdapter extends BaseAdapter {
    private Context mContext;
    private List<OrmArea> mAreas;
    private List<OrmChildren> mChildrens;
    private List<OrmCommunity> mCommunities;
    private OnItemSelListener mListener;

    public SearchAdapter(Context context, List<OrmArea> areas, List<OrmChildren> childrens, List<OrmCommunity> communities) {
        mContext = context;
        mAreas = areas;
        mChildrens = childrens;
        mCommunities = communities;
    }

    public void setListener(OnItemSelListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mCommunities.size();
    }

    @Override
    public Object getItem(int position) {
        return mCommunities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(mCommunities.get(position).getName());
        // A null name becomes an empty string so that "null" is never shown. Example: area "A"
        // with a null district gives the text "A ".
        String area = mAreas.get(position).getName() == null ? "" : mAreas.get(position).getName();
        String children = mChildrens.get(position).getName() == null ? "" : mChildrens.get(position).getName();
        ((TextView) convertView.findViewById(R.id.tv_area)).setText(area + " " + children);
        // A new listener is set on every call, so a recycled row reports its current position and
        // not the one it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, clicks do nothing.
                if (mListener != null) {
                    mListener.onItemSel(position);
                }
            }
        });
        return convertView;
    }

    public interface OnItemSelListener {
        void onItemSel(int position);
    }
}
