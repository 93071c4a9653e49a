/*
 * Wraps identity4j connector creation and connection testing with host certificate checks.
 * Subclasses build the connector, and a CertificateVerificationException anywhere in a
 * ConnectorException's cause chain is rethrown on its own. Before a connection test or a realm
 * operation a hostname verifier is set on the shared httpUtils, and it is reset to null
 * afterwards: in the test's finally block, and in onAfterRunOp for operations, so onBeforeRunOp
 * and onAfterRunOp must run as a pair. A test rejected for an unknown certificate becomes a
 * confirmation request that carries the host's details and the known-hosts list with that host
 * added.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.certificates.CertificateVerificationException;
import com.dalvovel.config.SystemConfigurationService;
import com.dalvovel.http.X509KnownHost;
import com.dalvovel.properties.ResourceUtils;
import com.dalvovel.realm.Realm;
import com.dalvovel.realm.RealmProvider;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.dalvovel.resource.ResourceConfirmationException;
import com.dalvovel.resource.ResourceException;
import com.identity4j.connector.Connector;
import com.identity4j.connector.exception.ConnectorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractIdentity4JSSLRealmProviderImpl<RU extends RemoteUserAttributes, RG extends RemoteGroupAttributes> extends AbstractIdentity4jRealmProviderImpl<RU, RG> {

	
	/**
	 * Defaults to true. When false, the permissive verifier is used whatever ssl.strict says.
	 */
	private boolean authorizeCertificates = true;
	
	@Autowired
	SystemConfigurationService systemConfigurationService; 
	
	public boolean isAuthorizeCertificates() {
		return authorizeCertificates;
	}

	public void setAuthorizeCertificates(boolean authorizeCertificates) {
		this.authorizeCertificates = authorizeCertificates;
	}

	@Override
	public final Connector<?> createConnectorFromProperties(
			Map<String, String> properties) throws ResourceException {

		try {
			return doCreateConnectorFromProperties(properties);
		} catch (ConnectorException ce) {

			// Walks outward to inward and stops at the first CertificateVerificationException. For
			// example, a ConnectorException caused by an IOException caused by a
			// CertificateVerificationException rethrows that innermost exception.
			Throwable e = ce;
			while (e != null && !(e instanceof CertificateVerificationException))
				e = e.getCause();
			
			if(e!=null) {
				throw (CertificateVerificationException) e;
			}
				
			// No certificate failure was found in the chain, so the original ConnectorException
			// propagates unchanged.
			throw ce;
		}
	
	}

	protected abstract Connector<?> doCreateConnectorFromProperties(
			Map<String, String> properties) throws ResourceException;
	
	@Override
	protected void doTestConnection(Map<String, String> properties,
			boolean createMode, RealmProvider.TestConnectionRetry redo)
			throws ResourceException {
		
		
		String knownHostsProperty = properties.get("realm.knownHosts");
		// A missing or blank property gives an empty list. The values are copied into an ArrayList
		// so the rejected host can be appended below.
		List<String> knownHosts = StringUtils.isNotBlank(knownHostsProperty) ?  new ArrayList<String>(ResourceUtils.explodeCollectionValues(knownHostsProperty)) : new ArrayList<String>();

		// Known-host checking applies only when both authorizeCertificates and ssl.strict are
		// true. Either one being off selects DumbHostnameVerifier.
		if(!authorizeCertificates || !systemConfigurationService.getBooleanValue("ssl.strict")) {
			httpUtils.setVerifier(new DumbHostnameVerifier());
		} else {
			httpUtils.setVerifier(new X509RealmHostVerifier(knownHosts));
		}
	
		try {
			
			super.doTestConnection(properties, createMode, redo);

		} catch (CertificateVerificationException cme) {
			X509KnownHost x509KnownHost = new X509KnownHost(cme.getHostname(),
					cme.getSession());

			// The list returned in the confirmation is the stored hosts plus this one, joined by
			// implodeValues.
			knownHosts.add(x509KnownHost.toString());
			
			throw new ResourceConfirmationException(
					AbstractIdentity4jRealmProvider.class.getSimpleName(),
					"error.unknownHosts", new String[] { "text.yes",
							"text.no" },
					new Object[] {
							cme.getHostname(),
							x509KnownHost.getAlgo(),
							"<div class=\"panel-body\" style=\"overflow: auto; height: auto;\"><pre>"
									+ x509KnownHost.getDetail() + "</pre></div>",
							ResourceUtils.implodeValues(knownHosts.toArray(new String[0])) });

		} finally {
			// Runs on success, confirmation and any other exception, so no verifier outlives the
			// test.
			httpUtils.setVerifier(null);
		}

	}
	
	@Override
	protected void onBeforeRunOp(Realm realm) {
		// Operations read known hosts from the realm's saved value, while connection tests read
		// them from the submitted properties.
		String knownHostsValue = getValue(realm, "realm.knownHosts");
		if(!authorizeCertificates || !systemConfigurationService.getBooleanValue("ssl.strict")) {
			httpUtils.setVerifier(new DumbHostnameVerifier());
		} else {
			httpUtils.setVerifier(new X509RealmHostVerifier(ResourceUtils.explodeCollectionValues(knownHostsValue)));
		}
	}
	
	@Override
	protected void onAfterRunOp() {
		httpUtils.setVerifier(null);
	}
	
	public static class DumbHostnameVerifier  implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
		
	}
}
