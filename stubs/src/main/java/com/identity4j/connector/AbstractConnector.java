// Stands in for identity4j's connector API class.
package com.identity4j.connector;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConnector<P> implements Connector<P> {

	final Map<String, Object> attributes = new HashMap<>();

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public boolean supportsOptimisedCheckCredentials() {
		return false;
	}

	/**
	 * Checks the password alone, without reading or processing the identity.
	 */
	public boolean checkCredentialsOptimised(String username, String remoteId, char[] password) {
		return checkCredentials(username, password);
	}
}
