/*
 * Lists area names, one per row, from a list held by reference, so changes to that list show after
 * notifyDataSetChanged.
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

import java.util.List;

/**
 * Areas of the current city, one name per row.
 */
public class LocationAdapter extends BaseAdapter {
    private Context mContext;
    private List<OrmArea> mAreas;

    public LocationAdapter(Context context, List<OrmArea> areas) {
        mContext = context;
        mAreas = areas;
    }

    @Override
    public int getCount() {
        return mAreas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the OrmArea itself, so a click handler can cast it back.
        return mAreas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it means nothing beyond the current row order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_location_left, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(mAreas.get(position).getName());
        return convertView;
    }
}
