// Stands in for the host server's class.
package com.dalvovel.auth;

public class PrincipalNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
}
