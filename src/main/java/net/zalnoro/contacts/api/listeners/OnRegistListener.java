/*
 * Receives a RegistResult with success, status, desc and append, or an ErrorCode on failure.
 */
package net.zalnoro.contacts.api.listeners;

import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.bean.RegistResult;

public interface OnRegistListener {
	void onRegist(boolean success, RegistResult result, int status, String desc,
			String append);

	void onError(ErrorCode error);
}
