/*
 * Receives a boolean result with success, status, desc and append, or an ErrorCode.
 */
package net.zalnoro.contacts.api.listeners;

import net.zalnoro.contacts.api.ErrorCode;

public interface OnSignatureListener {
	void onSignature(boolean success, boolean result, int status,
			String desc, String append);

	void onError(ErrorCode error);
}
