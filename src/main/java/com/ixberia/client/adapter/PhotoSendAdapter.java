/*
 * Adapts a list of image paths into cells, with an extra add cell first. Position 0 is always the
 * add button, and position n shows list item n-1 with a delete icon. The ViewHolder of each cell
 * turns the cell position back into a list index before calling the optional
 * PhotoSendClickedListener.
 */
package com.ixberia.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixberia.client.R;
import com.ixberia.client.utils.ImgUtils;

import java.util.List;

public class PhotoSendAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> list;
    private PhotoSendClickedListener mPhotoSendClickedListener;

    public PhotoSendAdapter(Context context, List<String> list) {
        mContext = context;
        this.list = list;
    }

    public void setListener(PhotoSendClickedListener photoSendClickedListener) {
        mPhotoSendClickedListener = photoSendClickedListener;
    }

    @Override
    public int getCount() {
        // One more than the list size to make room for the leading add cell, so an empty list
        // still gives one cell.
        return list.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_photo_send, null);
            mHolder.iv_del = (ImageView) convertView.findViewById(R.id.iv_del);
            mHolder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.position = position;
        // Position 0 gets the fixed add drawable and hides the delete icon. Any other position
        // shows the path one index lower; for example, with three photos, position 3 shows
        // list.get(2).
        if (position == 0) {
            mHolder.iv_photo.setImageResource(R.drawable.sel_send_addphoto);
            mHolder.iv_del.setVisibility(View.GONE);
        } else {
            mHolder.iv_del.setVisibility(View.VISIBLE);
            // The delete listener is only attached on photo cells, where the icon is visible.
            mHolder.iv_del.setOnClickListener(mHolder);
            ImgUtils.display(mHolder.iv_photo, list.get(position - 1));
        }
        // Set on every cell; the holder works out at tap time whether this is the add cell or a
        // photo.
        mHolder.iv_photo.setOnClickListener(mHolder);
        return convertView;
    }

    class ViewHolder implements View.OnClickListener {
        ImageView iv_photo;
        ImageView iv_del;
        int position;

        @Override
        public void onClick(View v) {
            if (mPhotoSendClickedListener != null) {
                switch (v.getId()) {
                    case R.id.iv_photo:
                        // A tap on the add cell calls onAddClicked. On any other cell the position
                        // is lowered by one, so the listener gets the list index.
                        if (position == 0) {
                            mPhotoSendClickedListener.onAddClicked();
                        } else {
                            mPhotoSendClickedListener.onPhotoClicked(position - 1);
                        }
                        break;
                    case R.id.iv_del:
                        // Also lowered to a list index; in practice only photo cells reach this,
                        // because the add cell hides this icon.
                        mPhotoSendClickedListener.onDelClicked(position - 1);
                        break;
                }
            }
        }
    }

    /**
     * The indices passed to onPhotoClicked and onDelClicked refer to the list given to the
     * constructor, not to adapter positions.
     */
    public interface PhotoSendClickedListener {
        void onAddClicked();

        void onPhotoClicked(int position);

        void onDelClicked(int position);
    }

}
