/*
 * Callback that receives the alias once it has been registered.
 */
package net.zalnoro.contacts.listeners;

/**
 * 带返回值的监听器.
 */
public interface OnAliasListener {
    void onRegistered(String alias);
}
