/*
 * Adapts a list of OrmMarket listings into rows showing title, content, price, city, village,
 * relative time, image count and a thumbnail. The images are stored as a JSON array string: its
 * length gives the count and its first element gives the thumbnail. Tapping the thumbnail opens
 * ImageInfoActivity and tapping the row opens CommodityInfoActivity for that listing. The
 * ViewHolder forwards the refresh, share, edit and delete actions by position to the optional
 * MarketMoreListener. In MARKET_MAIN mode the toggle button and the expandable panel are hidden.
 */
package com.ixberia.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.ormlite.market.OrmMarket;
import com.ixberia.client.ui.activity.CommodityInfoActivity;
import com.ixberia.client.ui.activity.ImageInfoActivity;
import com.ixberia.client.ui.view.MyTextView;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MarketAdapter extends BaseAdapter {
    /**
     * Row modes; getView only checks for MARKET_MAIN, so any other value keeps the action controls
     * as the layout defines them.
     */
    public static final int MARKET_MAIN = 1;
    public static final int MARKET_ME = 2;
    /**
     * The wildcard type lets callers pass a list of any OrmMarket subtype; the adapter only reads
     * from it.
     */
    private List<? extends OrmMarket> mOrmMarketMains;
    private Context mContext;
    private MarketMoreListener mMarketMoreListener;
    private int type;

    public MarketAdapter(Context context, List<? extends OrmMarket> ormMarketMains, int type) {
        mContext = context;
        mOrmMarketMains = ormMarketMains;
        this.type = type;
    }

    public void setListener(MarketMoreListener marketMoreListener) {
        mMarketMoreListener = marketMoreListener;
    }

    @Override
    public int getCount() {
        return mOrmMarketMains.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrmMarketMains.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_market, null);
            mHolder.iv_market = (ImageView) convertView.findViewById(R.id.iv_market);
            mHolder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
            mHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            mHolder.tv_location1 = (TextView) convertView.findViewById(R.id.tv_location1);
            mHolder.tv_location2 = (TextView) convertView.findViewById(R.id.tv_location2);
            mHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
            mHolder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
            mHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            mHolder.linear_expandable = (LinearLayout) convertView.findViewById(R.id.expandable);
            mHolder.iv_more = (ImageView) convertView.findViewById(R.id.expandable_toggle_button);
            mHolder.frame_del = (FrameLayout) convertView.findViewById(R.id.frame_del);
            mHolder.frame_edit = (FrameLayout) convertView.findViewById(R.id.frame_edit);
            mHolder.frame_refresh = (FrameLayout) convertView.findViewById(R.id.frame_refresh);
            mHolder.frame_share = (FrameLayout) convertView.findViewById(R.id.frame_share);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the anonymous thumbnail listener below can use this listing.
        final OrmMarket market = mOrmMarketMains.get(position);
        int size = 0;
        JSONArray array = null;
        // If getList_imgs is not valid JSON, the exception is printed and size stays 0, so the row
        // shows a count of 0 and the default picture. For example, ["a.jpg","b.jpg"] gives a size
        // of 2 and the thumbnail a.jpg.
        try {
            array = new JSONArray(market.getList_imgs());
            size = array.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mHolder.tv_money.setText(market.getMoney());
        mHolder.tv_time.setText(Utils.Unix2LocalStamp_Ago(mContext, market.getTime()));
        // The int is joined to an empty string to make text, because setText with a plain int
        // would treat it as a string resource id.
        mHolder.tv_size.setText(size + "");
        mHolder.tv_location1.setText(market.getCity());
        mHolder.tv_location2.setText(market.getVillage());
        mHolder.tv_content.setText(market.getContent());
        mHolder.tv_title.setText(market.getTitle());
        // array cannot be null here, because size only goes above 0 after a successful parse.
        if (size > 0) {
            ImgUtils.display(mHolder.iv_market, array.opt(0).toString());
        } else {
            mHolder.iv_market.setImageResource(R.drawable.photo_img_default);
        }
        mHolder.iv_market.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageInfoActivity.toActivity(mContext, market);
            }
        });

        // This only hides the views and nothing here shows them again; that works because one
        // adapter uses the same type for every row.
        if (type == MARKET_MAIN) {
            mHolder.iv_more.setVisibility(View.GONE);
            mHolder.linear_expandable.setVisibility(View.GONE);
        }

        // Updated on every bind so the shared holder listener reports the row that is shown now.
        mHolder.position = position;
        mHolder.frame_share.setOnClickListener(mHolder);
        mHolder.frame_refresh.setOnClickListener(mHolder);
        mHolder.frame_edit.setOnClickListener(mHolder);
        mHolder.frame_del.setOnClickListener(mHolder);

        // Reads the list by position when tapped, while the thumbnail listener uses the captured
        // market.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommodityInfoActivity.toActivity(mContext, mOrmMarketMains.get(position));
            }
        });
        return convertView;
    }

    class ViewHolder implements View.OnClickListener {
        ImageView iv_market;
        MyTextView tv_content;
        TextView tv_location1;
        TextView tv_location2;
        TextView tv_money;
        TextView tv_size;
        TextView tv_title;
        TextView tv_time;
        LinearLayout linear_expandable;
        ImageView iv_more;
        FrameLayout frame_refresh, frame_del, frame_edit, frame_share;

        int position;

        /**
         * Without a listener the tap is ignored completely, including the toggle click below.
         */
        @Override
        public void onClick(View v) {
            if (mMarketMoreListener != null) {
                switch (v.getId()) {
                    case R.id.frame_refresh:
                        mMarketMoreListener.onRefreshClicked(position);
                        break;
                    case R.id.frame_share:
                        mMarketMoreListener.onShareClicked(position);
                        break;
                    case R.id.frame_edit:
                        mMarketMoreListener.onEditClicked(position);
                        break;
                    case R.id.frame_del:
                        mMarketMoreListener.onDelClicked(position);
                        break;
                }
                // After any of the four actions is forwarded, a click on the toggle button is
                // triggered as if the user had tapped it.
                iv_more.performClick();
            }
        }
    }

    /**
     * Callbacks get the row position, not the OrmMarket, so callers look it up in the same list
     * they gave the adapter.
     */
    public interface MarketMoreListener {
        void onRefreshClicked(int position);

        void onShareClicked(int position);

        void onEditClicked(int position);

        void onDelClicked(int position);
    }
}
