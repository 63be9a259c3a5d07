/*
 * A company entry that Jackson reads from Name, AuthCode and Alias; as a Category it is typed
 * ACCOUNT and labelled with the alias.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 公司单位对象
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Company extends Category implements Serializable{

	@JsonProperty("Name")
	public String name;
	
	@JsonProperty("AuthCode")
	public String authcode;
	
	@JsonProperty("Alias")
	public String alias;
	
	/**
	 * Jackson builds the object through this constructor and then sets the fields, so the Category
	 * label stays empty.
	 */
	public Company(){
		super(ItemType.ACCOUNT,"");
	}
	
	public Company(String name,String authcode,String alias){
		super(ItemType.ACCOUNT,alias);
		this.name = name;
		this.authcode = authcode;
		this.alias = alias;
	}
}
