package com.ixberia.client.swipemenulistview;

/**
 * The menu that a SwipeMenuCreator fills for one item.
 */
public class SwipeMenu {
}
