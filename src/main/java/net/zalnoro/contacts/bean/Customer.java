/*
 * A customer snapshot parsed from JSON: name, alias, a count, departments that hold their
 * employees, and employees outside any department. IncomingService reads it from a decrypted file
 * and hands it to EmployeeManager.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * 应用企业客户对象
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer implements Serializable{

	@JsonProperty("Name")
	public String name;
	
	@JsonProperty("Alias")
	public String alias;
	
	@JsonProperty("Count")
	public int count;
	
	@JsonProperty("Depts")
	public List<Department> departments;
	
	@JsonProperty("Ungrouped")
	public List<Employee> notInDeptEmployees;
	
	public String toString(){
		return name;
	}
}
