package com.ixberia.client.ui.view;

import java.util.Comparator;

public class ContactItemComparator implements Comparator<ContactItemInterface> {
	@Override
	public int compare(ContactItemInterface entry1, ContactItemInterface entry2) {
		// Orders items by their index text. If either key is null, the result is -1, meaning the
		// first item counts as smaller.
		if (entry1.getItemForIndex() != null && entry2.getItemForIndex() != null) {
			return entry1.getItemForIndex().compareTo(entry2.getItemForIndex());
		}
		return -1;
	}
}
