/*
 * Contract for remote realm providers backed by identity4j connectors: creating connectors,
 * lending them out and taking them back, adapting identities to users, and running operations
 * against a realm.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.realm.Realm;
import com.dalvovel.remote.AbstractRemoteRealmProvider;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.dalvovel.resource.ResourceException;
import com.identity4j.connector.Connector;
import com.identity4j.connector.principal.Identity;

import java.io.IOException;
import java.util.concurrent.Callable;

public interface AbstractIdentity4jRealmProvider<RU extends RemoteUserAttributes, RG extends RemoteGroupAttributes> extends AbstractRemoteRealmProvider<RU, RG, String> {

	Connector<?> doCreateConnector(Realm realm) throws ResourceException;

	/**
	 * A connector obtained here should be handed back through checkinConnector; the
	 * web-authentication provider does this in a finally block.
	 */
	Connector<?> checkoutConnector(Realm realm) throws ResourceException;

	Identity4jUser createUserAdapter(Identity identity);

	<T> T runOp(Realm realm, Callable<T> c) throws IOException;

	String getGroupMembershipAttributeName();

	void checkinConnector(Connector<?> connector);

}
