// Stands in for the host server's class.
package com.dalvovel.auth.json;

public class RedirectException extends Exception {

	private static final long serialVersionUID = 1L;
}
