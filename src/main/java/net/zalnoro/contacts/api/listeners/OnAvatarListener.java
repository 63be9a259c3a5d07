/*
 * Receives an Employee with success, status, desc and append, or an ErrorCode.
 */
package net.zalnoro.contacts.api.listeners;

import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.bean.Employee;

public interface OnAvatarListener {
	void onAvatar(boolean success, Employee avatar, int status,
			String desc, String append);

	void onError(ErrorCode error);
}
