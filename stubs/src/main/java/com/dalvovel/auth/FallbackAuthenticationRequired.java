// Stands in for the host server's class.
package com.dalvovel.auth;

public class FallbackAuthenticationRequired extends Exception {

	private static final long serialVersionUID = 1L;
}
