// Stands in for identity4j's connector API class.
package com.identity4j.connector.principal;

/**
 * A role; getRoles are the roles it is a member of. Equal to any role of the same principal name.
 */
public interface Role extends Principal {
}
