/*
 * Per-employee status parsed from JSON: alias, signature, status, coordinates and three switches.
 * IncomingService decrypts a list of these into EmployeeManager, and Employee holds one in a field
 * that Jackson ignores.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 员工用户状态同步信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Perference implements Serializable {

	@JsonProperty("EmployeeID")
	public int employeeId;

	@JsonProperty("Alias")
	public String alias;

	@JsonProperty("Signature")
	public String signature;

	@JsonProperty("Status")
	public String status;

	@JsonProperty("Longitude")
	public double longitude;

	@JsonProperty("Latitude")
	public double latitude;

	@JsonProperty("ShareLocation")
	public boolean shareLocation;

	@JsonProperty("AutoUpdate")
	public boolean autoUpdate;

	@JsonProperty("AutoSync")
	public boolean autoSync;

	public String toString() {
		return alias;
	}
}
