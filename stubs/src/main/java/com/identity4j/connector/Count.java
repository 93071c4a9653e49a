// Stands in for identity4j's connector API class.
package com.identity4j.connector;

public class Count {

	final long amount;

	public Count(long amount) {
		this.amount = amount;
	}

	public long amount() {
		return amount;
	}
}
