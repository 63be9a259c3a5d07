/*
 * Holds the review result returned after a new application; Jackson fills Name and Alias, skips
 * unknown keys, and toString gives the name.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 新增申请后返回的审核结果对象
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplyResult implements Serializable {
	
	@JsonProperty("Name")
	public String name;//审核名称
	
	@JsonProperty("Alias")
	public String alias;
	
	@Override
	public String toString(){
		return this.name;
	}
}
