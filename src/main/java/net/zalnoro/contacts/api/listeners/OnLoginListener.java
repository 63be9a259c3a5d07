/*
 * Receives a LoginResult with success, status, desc and append, or an ErrorCode on failure.
 */
package net.zalnoro.contacts.api.listeners;

import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.bean.LoginResult;

public interface OnLoginListener {
	void onLogin(boolean success, LoginResult result, int status, String desc,
			String append);
	void onError(ErrorCode error);
}
