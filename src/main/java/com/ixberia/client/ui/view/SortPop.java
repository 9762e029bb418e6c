/*
 * Shows a one-column LocationLeftAdapter in a drop-down PopupWindow anchored under view_location,
 * with a shading view behind it and an arrow that points up while open and down after any dismiss.
 * setData refills the shared item list and marks the stored choice. show plays the slide-in and
 * the shade fade-in. Picking a row forwards its position to the caller's listener, then closes
 * with the fade-out.
 */
package com.ixberia.client.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixberia.client.R;
import com.ixberia.client.adapter.LocationLeftAdapter;
import com.ixberia.client.model.CommonItem;
import com.ixberia.client.model.DataWD;

import java.util.ArrayList;
import java.util.List;

/**
 * One-column picker dropped below the tab bar (categories or sort orders). The row saved in the
 * given DataWD slot is highlighted; choosing a row reports its position and closes the popup.
 */
public class SortPop implements LocationLeftAdapter.OnItemSelListener {
    private PopupWindow mPopupWindow;
    private View view, view_location, view_shader, view_arrow;
    /**
     * The adapter holds this same list instance, so setData changes it in place and getData
     * returns the live list.
     */
    private List<CommonItem> mCommonItems = new ArrayList<CommonItem>();
    private LocationLeftAdapter mAdapter;
    private LocationLeftAdapter.OnItemSelListener mListener;
    private Animation anim_in, anim_hide, anim_show;

    public SortPop(Context context, View view_location, View view_shader, View view_arrow) {
        this.view_location = view_location;
        this.view_shader = view_shader;
        this.view_arrow = view_arrow;
        view = LayoutInflater.from(context).inflate(R.layout.pop_sort, null);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        mAdapter = new LocationLeftAdapter(context, mCommonItems, LocationLeftAdapter.TYPE_OTHER);
        mAdapter.setListener(this);
        listView.setAdapter(mAdapter);
        mPopupWindow = new PopupWindow(context);
        mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setContentView(view);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setAnimationStyle(R.style.AnimationNUll);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every close path, including outside touches, so the arrow never stays
                // pointing up.
                SortPop.this.view_arrow.setBackgroundResource(R.drawable.main_sort_down_arrow);
            }
        });
        anim_in = AnimationUtils.loadAnimation(context, R.anim.move_down_in);
        anim_hide = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        // Fill-after keeps the faded end state once the animation finishes.
        anim_hide.setFillAfter(true);
        anim_show = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    }

    public void setListener(LocationLeftAdapter.OnItemSelListener listener) {
        mListener = listener;
    }

    /**
     * Fills the rows and highlights the one stored in DataWD's slot cellId.
     */
    public void setData(List<CommonItem> items, int cellId) {
        mCommonItems.clear();
        mCommonItems.addAll(items);
        // Cleared first, so no row stays highlighted when the stored choice is not in the new
        // list.
        mAdapter.setCurrentStatus(-1);
        CommonItem current = DataWD.getCurrentData(cellId);
        for (int i = 0; current != null && i < mCommonItems.size(); i++) {
            // A row matches only when both id and full name agree; String.valueOf turns a null
            // name into "null", so two null names match without throwing. If several rows match,
            // the last one wins.
            if (mCommonItems.get(i).getId() == current.getId()
                    && String.valueOf(mCommonItems.get(i).getFullName()).equals(String.valueOf(current.getFullName()))) {
                mAdapter.setCurrentStatus(i);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public List<CommonItem> getData() {
        return mCommonItems;
    }

    public void show() {
        view_shader.setVisibility(View.VISIBLE);
        view_shader.startAnimation(anim_show);
        // A clickable shade takes the touches meant for the screen behind while the popup is open;
        // dismiss turns this off.
        view_shader.setClickable(true);
        view_arrow.setBackgroundResource(R.drawable.main_sort_up_arrow);
        mPopupWindow.showAsDropDown(view_location);
        view.startAnimation(anim_in);
    }

    public boolean isShow() {
        return mPopupWindow.isShowing();
    }

    /**
     * With anim the shade behind fades out as well; without, another popup takes its place.
     */
    public void dismiss(boolean anim) {
        if (isShow()) {
            // The shade stops catching clicks even when it stays visible for the next popup.
            view_shader.setClickable(false);
            mPopupWindow.dismiss();
            if (anim) {
                view_shader.setVisibility(View.GONE);
                view_shader.startAnimation(anim_hide);
            }
        }
    }

    @Override
    public void onItemSel(int position) {
        if (mListener != null) {
            mListener.onItemSel(position);
        }
        // The caller's listener runs first, then the popup closes with the fading shade.
        dismiss(true);
    }
}
