// Stands in for identity4j's connector API class.
package com.identity4j.connector;

import java.io.IOException;
import java.util.Map;

/**
 * A browser sign-in: opened at the directory's sign-in page, then validated from the callback
 * parameters.
 */
public interface WebAuthenticationAPI {

	enum Status {
		STARTED, OPENED, COMPLETE
	}

	enum ReturnStatus {
		AUTHENTICATED, FAILED_TO_AUTHENTICATE
	}

	String getId();

	String getState();

	long getCreated();

	Status getStatus();

	String getUsername();

	String open(String returnTo);

	ReturnStatus validate(Map<String, String[]> returnParameters) throws IOException;
}
