/*
 * Callback reporting only whether cancelling alias and tags succeeded.
 */
package net.zalnoro.contacts.listeners;

/**
 * 通知性监听器，不需要返回数据，执行成功与否都会被回调.
 */
public interface CancelAliasAndTagsListener {
    void onResult(boolean isSuccess);
}
