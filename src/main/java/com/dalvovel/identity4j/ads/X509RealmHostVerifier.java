package com.dalvovel.identity4j.ads;

import com.dalvovel.certificates.CertificateVerificationException;
import com.dalvovel.http.X509KnownHost;

import java.util.Collection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts a TLS session only when its host and certificate are among the realm's known hosts.
 * Any other session throws, so the caller can ask whether to add it.
 */
public class X509RealmHostVerifier implements HostnameVerifier {

	Collection<String> knownHosts;

	public X509RealmHostVerifier(Collection<String> knownHosts) {
		this.knownHosts = knownHosts;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		if (knownHosts.contains(new X509KnownHost(hostname, session).toString())) {
			return true;
		}
		throw new CertificateVerificationException(hostname, session);
	}
}
