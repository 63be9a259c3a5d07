/*
 * Single callback that receives an ErrorCode when an operation fails.
 */
package net.zalnoro.contacts.api.listeners;

import net.zalnoro.contacts.api.ErrorCode;

public interface OnErrorListener {
	void onError(ErrorCode error);
}
