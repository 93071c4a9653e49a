/*
 * Creates an identity4j connector for a realm, and may fail with IOException.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.realm.Realm;
import com.identity4j.connector.Connector;

import java.io.IOException;

public interface Identity4JConnectorFactory {

	Connector<?> createConnector(Realm realm) throws IOException;
	
}
