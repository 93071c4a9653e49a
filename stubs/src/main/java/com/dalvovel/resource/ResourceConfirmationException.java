// Stands in for the host server's class.
package com.dalvovel.resource;

public class ResourceConfirmationException extends ResourceException {

	private static final long serialVersionUID = 1L;

	final String[] options;

	public ResourceConfirmationException(String bundle, String resourceKey, String[] options, Object[] args) {
		super(bundle, resourceKey, args);
		this.options = options;
	}

	public String[] getOptions() {
		return options;
	}
}
