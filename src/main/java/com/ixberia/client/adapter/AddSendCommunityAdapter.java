/*
 * Shows community names as rows and highlights the row whose position was passed to
 * setCurrentStatus. The list is held by reference. setCurrentStatus only stores the position, so
 * the caller must call notifyDataSetChanged before the highlight moves.
 */
package com.ixberia.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.ormlite.location.OrmCommunity;

import java.util.List;

/**
 * The communities of the chosen sub-area in AddSendActivity's strip; the chosen one is highlighted.
 */
public class AddSendCommunityAdapter extends BaseAdapter {
    private Context mContext;
    private List<OrmCommunity> mOrmCommunities;
    /**
     * Position of the chosen community; -1 means none.
     */
    private int currentStatus = -1;

    public AddSendCommunityAdapter(Context context, List<OrmCommunity> ormCommunities) {
        mContext = context;
        mOrmCommunities = ormCommunities;
    }

    /**
     * A position outside the list works like -1: no row equals it, so no row is highlighted.
     */
    public void setCurrentStatus(int position) {
        currentStatus = position;
    }

    @Override
    public int getCount() {
        return mOrmCommunities.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrmCommunities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_addsend_community, null);
        }
        TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        tv_name.setText(mOrmCommunities.get(position).getName());
        // The activated state and the text colour are set on every call, for selected and
        // unselected rows alike, so a recycled row never keeps the look of the row it showed
        // before.
        boolean selected = position == currentStatus;
        tv_name.setActivated(selected);
        tv_name.setTextColor(mContext.getResources().getColor(selected ? R.color.common_white : R.color.common_black));
        return convertView;
    }
}
