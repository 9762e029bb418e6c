/*
 * Adapts MsgInfo conversation summaries into rows with an avatar, a name, a preview of the last
 * message and an unread badge. Apart from the unread count, each row reads everything from the
 * MsgInfo's OrmMsg. The adapter sets no click handling of its own.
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
import com.ixberia.client.chat.IM;
import com.ixberia.client.model.MsgInfo;
import com.ixberia.client.utils.ImgUtils;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private List<MsgInfo> mMsgInfos;
    private Context mContext;

    public MessageAdapter(Context context, List<MsgInfo> msgInfos) {
        mContext = context;
        mMsgInfos = msgInfos;
    }

    @Override
    public int getCount() {
        return mMsgInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mMsgInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message, null);
            mHolder = new ViewHolder();
            mHolder.iv_user = (ImageView) convertView.findViewById(R.id.iv_user);
            mHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            mHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            mHolder.tv_new_num = (TextView) convertView.findViewById(R.id.tv_new_num);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        MsgInfo msgInfo = mMsgInfos.get(position);
        // The badge is hidden when the count is zero or negative. Setting visibility in both
        // branches stops a recycled row from showing an old badge. The count is joined to an empty
        // string so setText gets text and not a resource id.
        if (msgInfo.getUnReadCount() > 0) {
            mHolder.tv_new_num.setVisibility(View.VISIBLE);
            mHolder.tv_new_num.setText(msgInfo.getUnReadCount() + "");
        } else {
            mHolder.tv_new_num.setVisibility(View.GONE);
        }
        // Image messages show a fixed placeholder label as the preview instead of their content.
        if (msgInfo.getOrmMsg().getType() == IM.AVIM_IMAGE) {
            mHolder.tv_content.setText("[图片]");
        } else {
            mHolder.tv_content.setText(msgInfo.getOrmMsg().getContent());
        }
        // The title and the avatar come from the name and icon stored on the message.
        mHolder.tv_title.setText(msgInfo.getOrmMsg().getObj_name());
        ImgUtils.display(mHolder.iv_user, msgInfo.getOrmMsg().getObj_icon());
        return convertView;
    }

    class ViewHolder {
        ImageView iv_user;
        TextView tv_title, tv_content, tv_new_num;
    }

}
