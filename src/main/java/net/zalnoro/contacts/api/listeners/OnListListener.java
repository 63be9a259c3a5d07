/*
 * Generic callback delivering a List of T with success, status, desc, append.
 */
package net.zalnoro.contacts.api.listeners;

import java.util.List;

public interface OnListListener<T> {
	void onList(boolean success, List<T> list, int status, String desc,
			String append);
}
