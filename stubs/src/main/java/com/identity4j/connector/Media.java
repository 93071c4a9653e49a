// Stands in for identity4j's connector API class.
package com.identity4j.connector;

public enum Media {
	email, mobile
}
