/*
 * A department parsed from JSON with an ID, a name and its employees, and also a Category of type
 * DEPARTMENT. getName and toString read the name field, so they return a name that Jackson sets
 * after construction.
 */
package net.zalnoro.contacts.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * dcom通讯录部门对象
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Department extends Category implements Serializable{

	@JsonProperty("ID")
	public int id;
	
	@JsonProperty("Name")
	public String name;

	@JsonProperty("Emps")
	public List<Employee> employees;

	/**
	 * The defaults are id 0, an empty name and an empty, non-null employee list.
	 */
	public Department() {
		this(0, "", new ArrayList<Employee>());
	}

	public Department(int id, String name, List<Employee> employees) {
		super(ItemType.DEPARTMENT, name);
		this.id = id;
		this.name = name;
		this.employees = employees;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

}
