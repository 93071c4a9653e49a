// Stands in for the host server's class.
package com.dalvovel.properties;

/**
 * The stand-in's templates are all writable, unencrypted and without a default value.
 */
public abstract class AbstractPropertyTemplate {

	String resourceKey;

	public String getResourceKey() {
		return resourceKey;
	}

	public boolean isReadOnly() {
		return false;
	}

	public boolean isEncrypted() {
		return false;
	}

	public String getDefaultValue() {
		return null;
	}
}
