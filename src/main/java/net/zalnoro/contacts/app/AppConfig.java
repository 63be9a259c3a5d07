/*
 * Holds two constant base URL strings, the first with an explicit port.
 */
package net.zalnoro.contacts.app;

public class AppConfig {
	public static final String API_SITE = "http://contacts.example:10080";
	public static final String AVATAR_SITE = "http://contacts.example";
}
