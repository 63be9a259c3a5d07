/*
 * Receives a Customer with success, status, desc and append, or an ErrorCode on failure.
 */
package net.zalnoro.contacts.api.listeners;

import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.bean.Customer;

public interface OnContactsListener {
	void onContacts(boolean success, Customer customer, int status, String desc,
			String append);

	void onError(ErrorCode error);
}
