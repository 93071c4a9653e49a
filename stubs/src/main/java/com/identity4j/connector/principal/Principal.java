// Stands in for identity4j's connector API class.
package com.identity4j.connector.principal;

import java.util.Map;

public interface Principal {

	String getGuid();

	String getPrincipalName();

	Role[] getRoles();

	void setRoles(Role[] roles);

	Map<String, String[]> getAttributes();

	/**
	 * The first value of the attribute, or null.
	 */
	String getAttribute(String name);

	void setAttribute(String name, String... values);
}
