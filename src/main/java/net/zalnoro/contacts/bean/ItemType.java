/*
 * Kinds of list item; Company uses ACCOUNT and Department uses DEPARTMENT.
 */
package net.zalnoro.contacts.bean;

public enum ItemType {
    GROUP, DEPARTMENT, SETTING, HELP, ABOUT, FEEDBACK, MESSAGE, ACCOUNT
}
