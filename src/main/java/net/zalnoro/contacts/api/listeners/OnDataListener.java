/*
 * Generic callback delivering one T with success, status, desc and append.
 */
package net.zalnoro.contacts.api.listeners;

public interface OnDataListener<T> {
	void onData(boolean success, T data, int status, String desc,
			String append);
}
