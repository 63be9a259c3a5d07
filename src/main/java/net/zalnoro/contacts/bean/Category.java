/*
 * Holds a side-menu entry's ItemType and display name, set once in the constructor and read only
 * through the two getters; being Serializable lets an entry travel in a Bundle or Intent.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * 侧边菜单条目：类型和显示名称
 */
public class Category implements Serializable {

	private ItemType itemType;

	private String itemName;

	public Category(ItemType type, String name) {
		this.itemType = type;
		this.itemName = name;
	}

	// Ignored by Jackson, so subclasses map only their own fields.
	@JsonIgnore
	public ItemType getType() {
		return itemType;
	}

	@JsonIgnore
	public String getName() {
		return itemName;
	}
}
