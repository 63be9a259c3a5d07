/*
 * Callback that receives the letter currently being touched.
 */
package net.zalnoro.contacts.listeners;

public interface OnTouchingLetterChangedListener {
	public void onTouchingLetterChanged(String letter);
}
