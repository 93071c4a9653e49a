/*
 * Ties the host's reconcile job to the example realm provider, so reconcile reads through that
 * provider's connectors and writes into its repositories.
 */
package com.dalvovel.identity4j.example;

import com.dalvovel.identity4j.ads.AbstractIdentity4jReconcileJob;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.identity4j.util.passwords.PasswordCharacteristics;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExampleReconcileJob
		extends AbstractIdentity4jReconcileJob<RemoteUserAttributes, RemoteGroupAttributes, PasswordCharacteristics> {

	@Autowired
	ExampleRealmProvider provider;

	@Override
	protected ExampleRealmProvider getRealmProvider() {
		return provider;
	}
}
