/*
 * Checked exception for contact item errors, with or without a message.
 */
package com.ixberia.client.ui.view;

public class ContactItemException extends Exception {
	public ContactItemException() {
		super();
	}

	public ContactItemException(String detailMessage) {
		super(detailMessage);
	}
}
