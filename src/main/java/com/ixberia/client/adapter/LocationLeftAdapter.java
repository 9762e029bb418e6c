/*
 * Adapts a list of CommonItem entries into single-selection rows that show each item's display
 * text. The selected index is kept in currentStatus. Tapping a row sets it, refreshes the list so
 * the highlight moves, and reports the index to the optional OnItemSelListener. The selected row's
 * text uses one color and all other rows another, and in TYPE_LOCATION mode a marker view is shown
 * only on the selected row.
 */
package com.ixberia.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.model.CommonItem;

import java.util.List;

public class LocationLeftAdapter extends BaseAdapter {

    /**
     * Only TYPE_LOCATION changes behaviour; any other mType, TYPE_OTHER included, leaves the
     * marker view as the layout inflates it.
     */
    public static final int TYPE_LOCATION = 1;
    public static final int TYPE_OTHER = 3;
    private int mType;

    private Context mContext;
    private List<CommonItem> mCommonItems;
    /**
     * Index of the selected row. The starting value of -1 matches no position, so nothing is
     * highlighted until a tap or a call to setCurrentStatus.
     */
    private int currentStatus = -1;
    private int nor_color;
    private int pre_color;
    private OnItemSelListener mOnItemSelListener;

    public LocationLeftAdapter(Context context, List<CommonItem> commonItems, int type) {
        this.mContext = context;
        this.mCommonItems = commonItems;
        this.mType = type;
        // Both colors are looked up once here instead of on each bind.
        this.nor_color = context.getResources().getColor(R.color.common_black);
        this.pre_color = context.getResources().getColor(R.color.common_topbar_color);
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Does not refresh the list; call notifyDataSetChanged afterwards for the highlight to move.
     */
    public void setCurrentStatus(int position) {
        this.currentStatus = position;
    }

    public void setListener(OnItemSelListener listener) {
        mOnItemSelListener = listener;
    }

    @Override
    public int getCount() {
        return mCommonItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mCommonItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_location_left, null);
            mHolder = new ViewHolder();
            mHolder.mTextView = (TextView) convertView.findViewById(R.id.tv_name);
            mHolder.view = convertView.findViewById(R.id.view);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.mTextView.setText(mCommonItems.get(position).getDisplayInfo());
        // Both branches set a color, so a recycled row never keeps the previous row's highlight.
        if (currentStatus == position) {
            mHolder.mTextView.setTextColor(pre_color);
        } else {
            mHolder.mTextView.setTextColor(nor_color);
        }
        if (mType == TYPE_LOCATION) {
            if (currentStatus == position) {
                mHolder.view.setVisibility(View.VISIBLE);
            } else {
                mHolder.view.setVisibility(View.GONE);
            }
        }
        // A new listener is made on each bind so it captures this row's position; it updates the
        // selection before telling the listener.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentStatus = position;
                notifyDataSetChanged();
                if (mOnItemSelListener != null) {
                    mOnItemSelListener.onItemSel(position);
                }
            }
        });
        return convertView;
    }

    public interface OnItemSelListener {
        void onItemSel(int position);
    }

    class ViewHolder {
        TextView mTextView;
        View view;
    }
}
