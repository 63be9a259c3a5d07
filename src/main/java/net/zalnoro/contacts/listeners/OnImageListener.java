/*
 * Callback delivering a bitmap together with its list position and URL.
 */
package net.zalnoro.contacts.listeners;

import android.graphics.Bitmap;

public interface OnImageListener {
	public void onImage(int position, String url, Bitmap bitmap);
}
