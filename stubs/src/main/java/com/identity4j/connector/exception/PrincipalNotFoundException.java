// Stands in for identity4j's connector API class.
package com.identity4j.connector.exception;

public class PrincipalNotFoundException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public PrincipalNotFoundException(String message) {
		super(message);
	}
}
