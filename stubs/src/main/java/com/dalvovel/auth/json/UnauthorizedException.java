// Stands in for the host server's class.
package com.dalvovel.auth.json;

public class UnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;
}
