// Stands in for identity4j's connector API class.
package com.identity4j.connector.principal;

public class RoleImpl extends AbstractPrincipal implements Role {

	public RoleImpl(String guid, String principalName) {
		super(guid, principalName);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Role && principalName.equals(((Role) obj).getPrincipalName());
	}

	@Override
	public int hashCode() {
		return principalName.hashCode();
	}
}
