package com.ixberia.client.ui.view;

//联系人接口
public interface ContactItemInterface {
	public String getCid();
	public String getDisplayInfo();
	/**
	 * ContactItemComparator sorts by this key. A null key sorts before any other key.
	 */
	public String getItemForIndex();
}
