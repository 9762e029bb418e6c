package com.ixberia.client.ui.view;

//联系人接口
public interface ContactItemInterface {
	public String getCid();
	public String getDisplayInfo();
	/**
	 * ContactItemComparator sorts by this key. If it returns null, compare gives -1.
	 */
	public String getItemForIndex();
}
