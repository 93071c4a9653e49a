// Stands in for the host server's class.
package com.dalvovel.servlet.request;

import javax.servlet.http.HttpServletRequest;

/**
 * The request being served on this thread, set by the host.
 */
public class Request {

	static final ThreadLocal<HttpServletRequest> current = new ThreadLocal<>();

	public static HttpServletRequest get() {
		return current.get();
	}

	public static void set(HttpServletRequest request) {
		current.set(request);
	}
}
