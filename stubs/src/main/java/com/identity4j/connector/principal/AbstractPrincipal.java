// Stands in for identity4j's connector API class.
package com.identity4j.connector.principal;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractPrincipal implements Principal {

	String guid;
	String principalName;
	Role[] roles = new Role[0];
	final Map<String, String[]> attributes = new LinkedHashMap<>();

	AbstractPrincipal(String guid, String principalName) {
		this.guid = guid;
		this.principalName = principalName;
	}

	@Override
	public String getGuid() {
		return guid;
	}

	@Override
	public String getPrincipalName() {
		return principalName;
	}

	@Override
	public Role[] getRoles() {
		return roles;
	}

	@Override
	public void setRoles(Role[] roles) {
		this.roles = roles;
	}

	@Override
	public Map<String, String[]> getAttributes() {
		return attributes;
	}

	@Override
	public String getAttribute(String name) {
		String[] values = attributes.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public void setAttribute(String name, String... values) {
		attributes.put(name, values);
	}

	@Override
	public String toString() {
		return principalName;
	}
}
