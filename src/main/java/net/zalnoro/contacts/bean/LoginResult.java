/*
 * The result of a successful company login, parsed from JSON as an ID, an alias and a list of
 * tags; toString returns the alias.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * 客户登录公司成功后的返回结果
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResult implements Serializable {
	@JsonProperty("ID")
	public int id;

	@JsonProperty("Alias")
	public String alias;

	@JsonProperty("Tags")
	public List<String> tags;

	public String toString() {
		return alias;
	}
}
