/*
 * Receives a list of Perference with success, status, desc and append, or an ErrorCode on failure.
 */
package net.zalnoro.contacts.api.listeners;

import java.util.List;

import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.bean.Perference;

public interface OnPerferencesListener {
	void onPerferences(boolean success, List<Perference> list, int status,
			String desc, String append);

	void onError(ErrorCode error);
}
