/*
 * Holds a list position, an image URL and the listener to notify for that image.
 */
package net.zalnoro.contacts.image;

import net.zalnoro.contacts.listeners.OnImageListener;

public class ImageTag {
	public int position;
	public String url;
	public OnImageListener listener;
	
	public ImageTag(int position, String url, OnImageListener listener) {
		this.position = position;
		this.url = url;
		this.listener = listener;
	}
}
