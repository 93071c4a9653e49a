// Stands in for the host server's class.
package com.dalvovel.resource;

public class ResourceCreationException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public ResourceCreationException(String bundle, String resourceKey, Object... args) {
		super(bundle, resourceKey, args);
	}
}
