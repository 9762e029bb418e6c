package com.ixberia.client.ui.view;

import java.util.Comparator;

public class ContactItemComparator implements Comparator<ContactItemInterface> {
	@Override
	public int compare(ContactItemInterface entry1, ContactItemInterface entry2) {
		// Orders items by their index text. An item with a null key counts as smaller than one with
		// a key, and two null keys are equal.
		if (entry1.getItemForIndex() != null && entry2.getItemForIndex() != null) {
			return entry1.getItemForIndex().compareTo(entry2.getItemForIndex());
		}
		if (entry1.getItemForIndex() != null) {
			return 1;
		}
		return entry2.getItemForIndex() != null ? -1 : 0;
	}
}
