// Stands in for the host server's class.
package com.dalvovel.realm;

public class LogonException extends Exception {

	private static final long serialVersionUID = 1L;

	public LogonException(String message) {
		super(message);
	}
}
