// Stands in for the host server's class.
package com.dalvovel.resource;

import java.util.Map;

public interface TransactionOperation<T> {

	void beforeOperation(T resource, Map<String, String> properties) throws ResourceException;
}
