/*
 * Callback reporting a position change along with whether it has completed.
 */
package net.zalnoro.contacts.listeners;

public interface PositionChangeListener {
	public void onChange(boolean isCompleted);
}
