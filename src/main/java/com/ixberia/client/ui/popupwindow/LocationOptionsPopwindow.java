/*
 * Builds a full-width popup from the pop_options layout, with its height taken from a dimension
 * resource, and holds two string lists for its two list views. The constructor does all the view
 * setup, and setData replaces both lists in one call.
 */
package com.ixberia.client.ui.popupwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ixberia.client.R;
import com.ixberia.client.ui.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 小区/朋友信息列表筛选弹框
 */
public class LocationOptionsPopwindow {

	private View view;
	private PopupWindow mPopupWindow;
	private MyListView myListView1, myListView2;

	private Context context;

	private List<String> list1 = new ArrayList<String>();
	private List<String> list2 = new ArrayList<String>();

	public LocationOptionsPopwindow(Context context) {
		this.context = context;
		mPopupWindow = new PopupWindow(context);
		view = LayoutInflater.from(context).inflate(
				R.layout.pop_options, null);
		mPopupWindow.setContentView(view);
		mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(context.getResources().getDimensionPixelSize(R.dimen.location_options_pop_height));
		myListView1 = (MyListView) view
				.findViewById(R.id.listview1);
		myListView2 = (MyListView) view
				.findViewById(R.id.listview2);
	}
	
	/**
	 * Clears and refills the popup's own lists instead of keeping the caller's, so later edits to
	 * the passed lists don't reach the popup; a null argument fails at addAll.
	 */
	public void setData(List<String> list1, List<String> list2) {
		this.list1.clear();
		this.list2.clear();
		this.list1.addAll(list1);
		this.list2.addAll(list2);
	}
	
	public void show() {
	}
}
