// Stands in for identity4j's connector API class.
package com.identity4j.connector;

public enum ConnectorCapability {
	roles, accountLocking, accountDisable, passwordChange, passwordSet, thumbnailPhoto
}
