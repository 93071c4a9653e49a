// Stands in for identity4j's connector API class.
package com.identity4j.connector;

import java.util.Iterator;

public interface ResultIterator<T> extends Iterator<T> {

	/**
	 * The directory's tag at the time of the read; a later read from it returns what changed since.
	 */
	String tag();
}
