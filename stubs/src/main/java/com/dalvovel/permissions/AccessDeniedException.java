// Stands in for the host server's class.
package com.dalvovel.permissions;

public class AccessDeniedException extends Exception {

	private static final long serialVersionUID = 1L;
}
