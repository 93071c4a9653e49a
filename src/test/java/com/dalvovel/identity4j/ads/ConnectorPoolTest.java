/*
 * Tests the provider's per-realm connector pool. Checkout reuses an open connector that was
 * checked in, and otherwise creates a new one. A closed connector is neither pooled nor handed
 * out, and updating the realm closes and drops the pooled connector.
 */
package com.dalvovel.identity4j.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.identity4j.connector.Connector;

import java.util.Map;

import org.junit.Test;

public class ConnectorPoolTest extends AbstractRealmTest {

	boolean pooled() {
		// Reads the provider's cachedConnectors field, which this test can reach from the same
		// package.
		return ((AbstractIdentity4jRealmProviderImpl<?, ?>) provider).cachedConnectors.get(realm).hasConnector();
	}

	@Test
	public void connectorsAreReusedUntilTheRealmIsUpdated() throws Exception {
		Connector<?> out = provider.checkoutConnector(realm);
		Connector<?> pooled = provider.checkoutConnector(realm);
		// The first connector is still checked out, so the second checkout has to create a new
		// one.
		assertNotSame(out, pooled);
		provider.checkinConnector(pooled);
		assertSame(pooled, provider.checkoutConnector(realm));
		provider.checkinConnector(pooled);

		realmService.updateRealm(realm, Map.of("realm.readOnly", "false"));
		assertFalse(pooled.isOpen());
		assertFalse(pooled());
		// This connector was checked out before the realm update, and checking it in afterwards
		// does not put it into the pool.
		provider.checkinConnector(out);
		assertFalse(pooled());
		Connector<?> fresh = provider.checkoutConnector(realm);
		assertTrue(fresh != out && fresh != pooled && fresh.isOpen());
	}

	@Test
	public void closedConnectorsAreNotHandedOut() throws Exception {
		Connector<?> connector = provider.checkoutConnector(realm);
		connector.close();
		provider.checkinConnector(connector);
		assertFalse(pooled());

		Connector<?> idle = provider.checkoutConnector(realm);
		provider.checkinConnector(idle);
		idle.close();
		// The pooled connector was closed while idle, so the next checkout has to open a new one.
		Connector<?> next = provider.checkoutConnector(realm);
		assertNotSame(idle, next);
		assertTrue(next.isOpen());
	}
}
