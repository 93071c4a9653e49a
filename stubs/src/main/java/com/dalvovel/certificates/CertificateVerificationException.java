// Stands in for the host server's class.
package com.dalvovel.certificates;

import javax.net.ssl.SSLSession;

public class CertificateVerificationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	final String hostname;
	final transient SSLSession session;

	public CertificateVerificationException(String hostname, SSLSession session) {
		super("Unknown certificate for " + hostname);
		this.hostname = hostname;
		this.session = session;
	}

	public String getHostname() {
		return hostname;
	}

	public SSLSession getSession() {
		return session;
	}
}
