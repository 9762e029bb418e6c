package com.ixberia.client.swipemenulistview;

/**
 * Interface definition for a callback to be invoked to create menu for each
 * item.
 * 
 */
public interface SwipeMenuCreator {

	public void create(SwipeMenu menu);

}
