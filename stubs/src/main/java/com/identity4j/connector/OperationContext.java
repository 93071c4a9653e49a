// Stands in for identity4j's connector API class.
package com.identity4j.connector;

public class OperationContext {

	final String tag;

	OperationContext(String tag) {
		this.tag = tag;
	}

	public static OperationContext createDefault() {
		return new OperationContext(null);
	}

	public static OperationContext createDefault(OperationContext parent, String tag) {
		return new OperationContext(tag);
	}

	public String getTag() {
		return tag;
	}
}
