/*
 * Feeds a photo-picking grid whose first cell is a camera entry and whose other cells each show
 * one image path. Checked cells are tracked in a SparseBooleanArray keyed by adapter position,
 * which is the path index plus one. Paths already chosen elsewhere arrive in the caller's selList,
 * and refreshSel marks those found in imagePathList as checked and removes them from that same
 * list. Afterwards selList holds only choices outside this grid. The size listener receives the
 * total, selList size plus checked cells, after construction, after every check change and after
 * every notifyDataSetChanged, and onMax is consulted before a new cell may be checked.
 */
package com.ixberia.client.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.ixberia.client.R;
import com.ixberia.client.utils.ImgUtils;
import com.ixberia.client.utils.Logger;
import com.ixberia.client.utils.SDCardImageLoader;
import com.ixberia.client.utils.ScreenUtils;
import com.ixberia.client.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoWallAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();
	private Context context;

	private ArrayList<String> imagePathList = null;

	private int MAXCOUNT = 6;
	private SizeChangeLisener mSizeChangeLisener;
	private ArrayList<String> mSelList;
	private SDCardImageLoader loader;
	private SparseBooleanArray selectionMap;
	/**
	 * Size of selList before refreshSel trims it; it is only written to the log.
	 */
	private int sel_size;

	public PhotoWallAdapter(Context context, ArrayList<String> imagePathList,
			ArrayList<String> selList, SizeChangeLisener sizeChangeLisener) {
		this.context = context;
		this.imagePathList = imagePathList;
		this.mSizeChangeLisener = sizeChangeLisener;
		mSelList = selList;
		loader = new SDCardImageLoader(ScreenUtils.getScreenW(),
				ScreenUtils.getScreenH());
		selectionMap = new SparseBooleanArray();
		sel_size = mSelList.size();
		refreshSel();
		// Example: selList [a, x] and imagePathList [a, b] leave position 1 checked and selList
		// [x], so the listener gets 1 + 1 = 2.
		mSizeChangeLisener.onSizeChanged(mSelList.size()+getCurrentSize());
	}

	@Override
	public void notifyDataSetChanged() {
		// Checks are rebuilt only from paths still held in mSelList, so a cell checked in the grid
		// is not kept unless its path is in that list.
		this.selectionMap.clear();
		refreshSel();
		mSizeChangeLisener.onSizeChanged(mSelList.size()+getCurrentSize());
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// position 0 is the camera entry
		return imagePathList==null?0:imagePathList.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0, the camera cell, has no path and yields an empty string.
		return position > 0 ? this.imagePathList.get(position-1) : "";
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		String filePath = (String)getItem(position);
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.photo_wall_item, null);

			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.photo_wall_item_photo);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.photo_wall_item_cb);
			holder.sel_view = convertView.findViewById(R.id.sel_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ViewHolder finalHolder = holder;
		// The listener is set again on every bind because the row may be recycled and the handler
		// must capture this position. It is set before setChecked below, so binding a state that
		// differs from the recycled box's state runs it.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Logger.e("onCheckedChanged", sel_size + "isChecked:"
						+ isChecked + "//position:" + position);
				// When onMax reports the limit, the box is unchecked again; the box doesn't call this
				// listener from within it, so nothing is stored. A position already selected (as when
				// getView binds it) is not a new choice, so the limit does not apply to it.
				if (isChecked) {
					if (!selectionMap.get(position)
							&& mSizeChangeLisener.onMax(getCurrentSize())) {
						Utils.toast(R.string.photo_sel_max);
						buttonView.setChecked(false);
					} else {
						finalHolder.sel_view.setVisibility(View.VISIBLE);
						selectionMap.put(position, isChecked);
					}
				} else {
					finalHolder.sel_view.setVisibility(View.GONE);
					selectionMap.put(position, isChecked);
				}
				// Reported after every change, whether the check was accepted, rejected or
				// removed.
				mSizeChangeLisener.onSizeChanged(mSelList.size()+getCurrentSize());
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(position>0){
					// Toggling the box runs the check listener above, which applies the limit and
					// updates the map.
					finalHolder.checkBox.setChecked(!selectionMap
							.get(position));
				}else{
					mSizeChangeLisener.onCarmerClicked();
				}
			}
		});
		// The camera cell has no checkbox or selection overlay, and it never gets a map entry.
		if (position == 0) {
			holder.checkBox.setVisibility(View.GONE);
			holder.imageView.setImageResource(R.drawable.sel_photo_camera);
			holder.sel_view.setVisibility(View.GONE);
		} else {

			holder.checkBox.setVisibility(View.VISIBLE);
			holder.sel_view.setVisibility(selectionMap.get(position) ? View.VISIBLE
					: View.GONE);
			holder.checkBox.setChecked(selectionMap.get(position));

			ImgUtils.display(holder.imageView, filePath);
		}

		return convertView;
	}
	
	public static interface SizeChangeLisener {
		public void onSizeChanged(int currentSize);

		public boolean onMax(int currentSize);
		
		void onCarmerClicked();
	}
	public int getCurrentSize(){
		int size = 0;
		// Only keys 1 to imagePathList.size() are counted, and a key stored as false after
		// unchecking adds nothing.
		for (int j = 0; j < imagePathList.size(); j++) {
			// selection keys are adapter positions, offset by the camera entry
			if (this.selectionMap.get(j + 1)) {
				size++;
			}
		}
		return size;
	}

	private void refreshSel() {
		List<String> list = new ArrayList<String>();
		Logger.e(TAG, "refreshSel size:" + mSelList.size());
		for (int j = 0; j < mSelList.size(); j++) {
			String path = mSelList.get(j);
			// When a path appears more than once, only its first matching position is marked.
			for (int i = 0; i < imagePathList.size(); i++) {
				if (imagePathList.get(i).equals(path)) {
					selectionMap.put(i+1, true);
					list.add(path);
					break;
				}
			}
		}

		// Removes from the caller's list every path matched above, including repeated entries,
		// since each entry is compared against list.
		Iterator<String> it = mSelList.iterator();
		while (it.hasNext()) {// 在此需要注意的是，当有多个删除条件时，注意条件之间的关系。
			String img = it.next();
			for (int i = 0; i < list.size(); i++) {
				if (img.equals(list.get(i))) {
					it.remove();
					break;
				}
			}
			System.out.println(img);
		}

	}

	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView imageView;
		CheckBox checkBox;
		View sel_view;
	}

	/**
	 * Returns the live map, so callers see later changes and any change they make affects the
	 * adapter.
	 */
	public SparseBooleanArray getSelectionMap() {
		return selectionMap;
	}
	
	/**
	 * Clears checks without notifying the size listener or redrawing rows.
	 */
	public void clearSelectionMap() {
		selectionMap.clear();
	}

}
