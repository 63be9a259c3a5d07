/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package net.zalnoro.contacts;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="net.zalnoro.contacts.permission.JPUSH_MESSAGE";
    }
}
