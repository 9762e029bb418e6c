/*
 * Adapts a list of OrmMsg chat messages for a ListView, inflating one of two row layouts depending
 * on whether the current user sent the message. Binding a row shows its relative post time and
 * either an image or text content. It also marks an unread message as read and writes that change
 * back through the DAO that SalesHelperAware gives for LoginInfo.UID. For sent rows it shows a
 * progress bar or a failure icon based on the message id. Taps on a row's image, text or failure
 * icon go through that row's ViewHolder to the optional ConversationClickedListener.
 */
package com.ixberia.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixberia.client.R;
import com.ixberia.client.chat.IM;
import com.ixberia.client.chat.LoginInfo;
import com.ixberia.client.ormlite.market.OrmMsg;
import com.ixberia.client.ormlite.market.SalesHelperAware;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.Utils;

import java.sql.SQLException;
import java.util.List;

public class ConversationAdapter extends BaseAdapter {

    /**
     * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1
     * so the list only recycles a sent row into another sent row.
     */
    private static final int TYPE_SENT = 0;
    private static final int TYPE_RECEIVED = 1;
    /**
     * Held by reference, not copied, so callers must call notifyDataSetChanged after changing the
     * list.
     */
    private List<OrmMsg> mOrmMsgs;
    private Context mContext;
    private ConversationClickedListener mConversationClickedListener;
    private SalesHelperAware mSalesHelperAware;

    public ConversationAdapter(Context context, List<OrmMsg> ormMsgs, SalesHelperAware salesHelperAware) {
        mOrmMsgs = ormMsgs;
        mContext = context;
        mSalesHelperAware = salesHelperAware;
    }

    public void setListener(ConversationClickedListener conversationClickedListener) {
        mConversationClickedListener = conversationClickedListener;
    }

    @Override
    public int getCount() {
        return mOrmMsgs.size();
    }

    @Override
    public Object getItem(int position) {
        return mOrmMsgs.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mOrmMsgs.get(position).isSendByMe() ? TYPE_SENT : TYPE_RECEIVED;
    }

    @Override
    public int getViewTypeCount() {
        // One layout for sent messages and one for received; this must match the number of TYPE_
        // constants.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        final int mcurrentType = getItemViewType(position);
        // A row is built only when the list has no recycled view to offer. Recycling keeps view
        // types apart, so a reused holder always has the fields for its type. For example,
        // mProgressBar and iv_failed are only filled for sent rows.
        if (convertView == null) {
            mHolder = new ViewHolder();
            if (mcurrentType == TYPE_RECEIVED) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_personal_msg_received, null);
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_personal_msg_sent, null);
                mHolder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
                mHolder.iv_failed = (ImageView) convertView.findViewById(R.id.iv_failed);
            }
            mHolder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
            mHolder.tv_content = (TextView) convertView.findViewById(R.id.content);
            mHolder.tv_time = (TextView) convertView.findViewById(R.id.time);
            mHolder.frame_img = (FrameLayout) convertView.findViewById(R.id.frame_img);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // Stored so the holder's click handler knows which message this recycled row now shows.
        mHolder.position = position;
        mHolder.tv_time.setText(Utils.Unix2LocalStamp_Ago(mContext, mOrmMsgs.get(position).getPostTime()));
        if (mOrmMsgs.get(position).getType() == IM.AVIM_IMAGE) {
            mHolder.frame_img.setVisibility(View.VISIBLE);
            mHolder.tv_content.setVisibility(View.GONE);
            ImgUtils.display(mHolder.iv_img, mOrmMsgs.get(position).getImgurl());
        } else {
            mHolder.frame_img.setVisibility(View.GONE);
            mHolder.tv_content.setVisibility(View.VISIBLE);
            mHolder.tv_content.setText(mOrmMsgs.get(position).getContent());
        }
        // Showing a row counts as reading it. The flag is set in memory first and then saved. If
        // the update throws SQLException the error is only printed, so the in-memory flag stays
        // true and the save is not tried again on the next bind.
        if (!mOrmMsgs.get(position).isRead()) {
            mOrmMsgs.get(position).setRead(true);
            try {
                mSalesHelperAware.getSalesHelper(LoginInfo.UID).getDaoSalesMsg().update(mOrmMsgs.get(position));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Only sent rows have a progress bar and a failure icon; for received rows those holder
        // fields are null, so this block must stay guarded by the type check.
        if (mcurrentType == TYPE_SENT) {
            mHolder.iv_failed.setOnClickListener(mHolder);
            // The message id also serves as the send status: "-1" shows the spinner, "-2" shows
            // the failure icon, and any other id hides both.
            if (mOrmMsgs.get(position).getMsgId().equals("-1")) {
                mHolder.mProgressBar.setVisibility(View.VISIBLE);
                mHolder.iv_failed.setVisibility(View.GONE);
            } else if (mOrmMsgs.get(position).getMsgId().equals("-2")) {
                mHolder.mProgressBar.setVisibility(View.GONE);
                mHolder.iv_failed.setVisibility(View.VISIBLE);
            } else {
                mHolder.mProgressBar.setVisibility(View.GONE);
                mHolder.iv_failed.setVisibility(View.GONE);
            }
        }
        // Listeners are set on every bind; the holder itself is the listener and reads position
        // only when a tap happens.
        mHolder.iv_img.setOnClickListener(mHolder);
        mHolder.tv_content.setOnClickListener(mHolder);
        return convertView;
    }

    /**
     * Caches the row's views and also acts as its click listener, looking up the message in
     * mOrmMsgs by position when tapped.
     */
    class ViewHolder implements View.OnClickListener {
        private TextView tv_time;
        private TextView tv_content;
        private ProgressBar mProgressBar;
        private ImageView iv_failed;
        private ImageView iv_img;
        private FrameLayout frame_img;
        int position;

        @Override
        public void onClick(View v) {
            // With no listener registered, taps do nothing.
            if (mConversationClickedListener != null) {
                switch (v.getId()) {
                    // A tap on the text or on the failure icon reports onFailedClicked with the
                    // row's message.
                    case R.id.tv_content:
                    case R.id.iv_failed:
                        mConversationClickedListener.onFailedClicked(mOrmMsgs.get(position));
                        break;
                    case R.id.iv_img:
                        // Image taps are ignored while the id is "-1", report onFailedClicked for
                        // "-2", and report onImageClicked otherwise. For example, tapping the
                        // image of a message whose id is "-2" goes to onFailedClicked.
                        if (!mOrmMsgs.get(position).getMsgId().equals("-1")) {
                            if (mOrmMsgs.get(position).getMsgId().equals("-2")) {
                                mConversationClickedListener.onFailedClicked(mOrmMsgs.get(position));
                            } else {
                                mConversationClickedListener.onImageClicked(mOrmMsgs.get(position));
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Callbacks receive the OrmMsg itself, not its position.
     */
    public interface ConversationClickedListener {
        void onFailedClicked(OrmMsg sendMsg);

        void onImageClicked(OrmMsg sendMsg);
    }
}
