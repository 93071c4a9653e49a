// Stands in for the host server's class.
package com.dalvovel.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceException extends Exception {

	private static final long serialVersionUID = 1L;

	final String bundle;
	final String resourceKey;
	final Object[] args;

	public ResourceException(String bundle, String resourceKey, Object... args) {
		super(resourceKey);
		this.bundle = bundle;
		this.resourceKey = resourceKey;
		this.args = args;
	}

	public String getResourceKey() {
		return resourceKey;
	}

	public Object[] getArgs() {
		return args;
	}

	@Override
	public String getMessage() {
		try {
			return MessageFormat.format(ResourceBundle.getBundle("i18n." + bundle).getString(resourceKey), args);
		} catch (MissingResourceException e) {
			return resourceKey;
		}
	}
}
