// Stands in for the host server's class.
package com.dalvovel.realm;

import java.util.HashMap;
import java.util.Map;

public abstract class Principal {

	Long id;
	Realm realm;
	String principalName;
	PrincipalType principalType;
	Map<String, String> properties = new HashMap<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Realm getRealm() {
		return realm;
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	public String getPrincipalName() {
		return principalName;
	}

	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}

	public String getName() {
		return principalName;
	}

	public PrincipalType getPrincipalType() {
		return principalType;
	}

	public void setPrincipalType(PrincipalType principalType) {
		this.principalType = principalType;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return principalName + " " + properties;
	}
}
