// Stands in for the host server's class.
package com.dalvovel.properties;

public abstract class AbstractPropertyTemplate {

	String resourceKey;
	boolean readOnly;
	boolean encrypted;
	String defaultValue;

	public String getResourceKey() {
		return resourceKey;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
