/*
 * An employee record parsed from JSON, with contact fields and avatar and cover URLs. Jackson
 * skips perference and dept, so they stay null until assigned. toString gives the name, and
 * compareTo orders the initial against a Character.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 公司企业员工对象
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Employee implements Serializable, Comparable<Character> {

	@JsonProperty("ID")
	public int id;
	
	@JsonProperty("Name")
	public String name;
	
	@JsonProperty("Initial")
	public String initial;
	
	@JsonProperty("Pinyin")
	public String pinyin;
	
	@JsonProperty("Mobile")
	public String mobile;
	
	@JsonProperty("QQ")
	public String qq;
	
	@JsonProperty("Email")
	public String email;
	
	@JsonProperty("Birthday")
	public String birthday;
	
	@JsonProperty("Emergency")
	public String emergency;
	
	@JsonProperty("Job")
	public String job;
	
	@JsonProperty("AvatarUrl")
	public String avaterUrl;
	
	@JsonProperty("Code")
	public String code;
	
	@JsonProperty("CoverUrl")
	public String coverUrl;//封面url
	
	
	@JsonIgnore
	public Perference perference;
	
	@JsonIgnore
	public Department dept;//所属部门对象

	@Override
	public String toString(){
		return name;
	}

	@Override
	public int compareTo(Character another) {
		if (initial == null || initial.equals("") || another == null || another.toString().equals(""))
			return 0;
		return initial.compareToIgnoreCase(another.toString());
	}
}
