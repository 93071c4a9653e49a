// Stands in for the host server's class.
package com.dalvovel.realm;

import java.util.Date;
import java.util.Map;

public class Realm {

	Long id;
	String name;
	String module;
	Date modifiedDate = new Date();
	Map<String, String> properties;

	public Realm(Long id, String name, String module, Map<String, String> properties) {
		this.id = id;
		this.name = name;
		this.module = module;
		this.properties = properties;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getModule() {
		return module;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return name + " (" + module + ", id " + id + ")";
	}
}
