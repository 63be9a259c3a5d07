/*
 * Receives an ApplyResult with success, status, desc and append, or an ErrorCode on failure.
 */
package net.zalnoro.contacts.api.listeners;

import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.bean.ApplyResult;

public interface OnApplyListener {
	void onApply(boolean success, ApplyResult result, int status,
			String desc, String append);

	void onError(ErrorCode error);
}
