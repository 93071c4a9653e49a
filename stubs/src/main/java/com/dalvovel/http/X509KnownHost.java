// Stands in for the host server's class.
package com.dalvovel.http;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * A host and the certificate its TLS session presented.
 */
public class X509KnownHost {

	final String hostname;
	final X509Certificate certificate;

	public X509KnownHost(String hostname, SSLSession session) {
		this.hostname = hostname;
		try {
			this.certificate = (X509Certificate) session.getPeerCertificates()[0];
		} catch (SSLPeerUnverifiedException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String getAlgo() {
		return certificate.getPublicKey().getAlgorithm();
	}

	public String getDetail() {
		return certificate.toString();
	}

	/**
	 * The line a known-hosts list holds: host, key algorithm and SHA-256 fingerprint.
	 */
	@Override
	public String toString() {
		try {
			StringBuilder fingerprint = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
				fingerprint.append(String.format("%02x", b));
			}
			return hostname + " " + getAlgo() + " " + fingerprint;
		} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
