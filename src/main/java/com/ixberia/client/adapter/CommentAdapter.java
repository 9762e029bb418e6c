/*
 * Binds comments to rows inflated from item_comment. A new row looks up its four child views once
 * and keeps them in a ViewHolder stored as the row's tag. A recycled row reads them back from the
 * tag, so findViewById runs only when a row is created.
 */
package com.ixberia.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.ormlite.market.OrmComment;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.Utils;

import java.util.List;

/**
 * The comments under a listing: commenter's icon and name, how long ago, and the text.
 */
public class CommentAdapter extends BaseAdapter {

    private List<OrmComment> mOrmComments;
    private Context mContext;

    public CommentAdapter(Context context, List<OrmComment> ormComments) {
        mContext = context;
        mOrmComments = ormComments;
    }

    @Override
    public int getCount() {
        return mOrmComments.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrmComments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is set as the tag only where a row is inflated, so every convertView passed
        // back here is expected to carry one.
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment, null);
            mHolder = new ViewHolder();
            mHolder.iv_user = (ImageView) convertView.findViewById(R.id.iv_user);
            mHolder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
            mHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            mHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // All four views are set on every call, so a recycled row shows nothing left over from its
        // earlier comment.
        OrmComment ormComment = mOrmComments.get(position);
        mHolder.tv_user.setText(ormComment.getObj_name());
        mHolder.tv_time.setText(Utils.Unix2LocalStamp_Ago(mContext, ormComment.getPost_time()));
        mHolder.tv_content.setText(ormComment.getContent());
        ImgUtils.display(mHolder.iv_user, ormComment.getObj_icon());
        return convertView;
    }

    /**
     * Holds the child views of one row that were looked up. As a non-static inner class, each
     * holder also keeps a reference to its adapter.
     */
    class ViewHolder {
        ImageView iv_user;
        TextView tv_user, tv_time, tv_content;
    }
}
