// Stands in for identity4j's connector API class.
package com.identity4j.connector.exception;

public class PasswordChangeRequiredException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public PasswordChangeRequiredException(String message) {
		super(message);
	}
}
