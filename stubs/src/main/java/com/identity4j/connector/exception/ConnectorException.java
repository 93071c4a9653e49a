// Stands in for identity4j's connector API class.
package com.identity4j.connector.exception;

public class ConnectorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
