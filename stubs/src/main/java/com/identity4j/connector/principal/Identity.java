// Stands in for identity4j's connector API class.
package com.identity4j.connector.principal;

import com.identity4j.connector.Media;

public interface Identity extends Principal {

	String getFullName();

	void setFullName(String fullName);

	String getOtherName();

	String getAddress(Media media);

	boolean isDisabled();

	boolean isLocked();
}
