// Stands in for the host server's class.
package com.dalvovel.json.input;

public class AnchorField {

	final String resourceKey;
	final String url;
	final boolean logonApiLink;
	final String bundle;
	final boolean isValueResourceKey;

	public AnchorField(String resourceKey, String url, boolean logonApiLink, String bundle, boolean isValueResourceKey) {
		this.resourceKey = resourceKey;
		this.url = url;
		this.logonApiLink = logonApiLink;
		this.bundle = bundle;
		this.isValueResourceKey = isValueResourceKey;
	}

	public String getResourceKey() {
		return resourceKey;
	}

	public String getUrl() {
		return url;
	}
}
