// Stands in for the host server's class.
package com.dalvovel.resource;

public class ResourceChangeException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public ResourceChangeException(String bundle, String resourceKey, Object... args) {
		super(bundle, resourceKey, args);
	}
}
