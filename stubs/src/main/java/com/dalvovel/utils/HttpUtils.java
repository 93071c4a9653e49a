// Stands in for the host server's class.
package com.dalvovel.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.springframework.stereotype.Component;

@Component
public class HttpUtils {

	static final HostnameVerifier JDK_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Installs the verifier as the JVM's default; null puts the JDK's own back.
	 */
	public void setVerifier(HostnameVerifier verifier) {
		HttpsURLConnection.setDefaultHostnameVerifier(verifier == null ? JDK_VERIFIER : verifier);
	}
}
