/*
 * The registration result parsed from JSON: customer ID, auth code, company name, contact name,
 * mobile and email. Some JSON keys differ from the field names, so Name fills companyName and
 * Mobile fills phone.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 注册返回的结果对象
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistResult implements Serializable {

	@JsonProperty("CustomerID")
	public int customerId;

	@JsonProperty("AuthCode")
	public String authCode;

	@JsonProperty("Name")
	public String companyName;

	@JsonProperty("ContactName")
	public String contactName;

	@JsonProperty("Mobile")
	public String phone;

	@JsonProperty("Email")
	public String email;

}
