// Stands in for the host server's class.
package com.dalvovel.resource;

import java.util.Map;

public class TransactionAdapter<T> implements TransactionOperation<T> {

	@Override
	public void beforeOperation(T resource, Map<String, String> properties) throws ResourceException {
	}
}
