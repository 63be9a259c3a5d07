/*
 * Callback that receives the set of tags once they have been registered.
 */
package net.zalnoro.contacts.listeners;

import java.util.Set;

/**
 * 带返回值的监听器.
 */
public interface OnTagsListener {
    void onRegistered(Set<String> tags);
}
