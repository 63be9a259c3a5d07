/*
 * Receives a Company list with success, status, desc and append, or an ErrorCode on failure.
 */
package net.zalnoro.contacts.api.listeners;

import java.util.List;

import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.bean.Company;

public interface OnAccountListener {
	void onAccount(boolean success, List<Company> csl, int status, String desc,
			String append);

	void onError(ErrorCode error);
}
