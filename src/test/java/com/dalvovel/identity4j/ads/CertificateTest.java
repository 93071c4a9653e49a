/*
 * Tests that TLS connections to the directory are checked against the realm's known hosts. A
 * TlsListener serves the directory at a URL. With ssl.strict on, testConnection fails with a
 * confirmation exception whose fourth argument is the known-hosts line to accept. The tests accept
 * that line, replace it with an altered copy, log on through the realm, and drive
 * X509RealmHostVerifier directly. After every connection the default hostname verifier must again
 * be the JDK's own.
 */
package com.dalvovel.identity4j.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalvovel.certificates.CertificateVerificationException;
import com.dalvovel.http.X509KnownHost;
import com.dalvovel.properties.ResourceUtils;
import com.dalvovel.resource.ResourceConfirmationException;
import com.dalvovel.utils.HttpUtils;
import com.identity4j.connector.exception.ConnectorException;
import com.identity4j.connector.memory.TlsListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CertificateTest extends AbstractRealmTest {

	/**
	 * Bean whose verifier the last test replaces; close puts it back to null.
	 */
	HttpUtils httpUtils = context.getBean(HttpUtils.class);
	TlsListener listener;

	@Before
	public void listen() throws Exception {
		listener = new TlsListener();
		addUser("alice");
	}

	@After
	public void close() throws Exception {
		listener.close();
		// Restores provider and HTTP settings that some tests change, so later tests start from
		// the defaults.
		provider.setAuthorizeCertificates(true);
		httpUtils.setVerifier(null);
	}

	Map<String, String> knownHosts(String knownHosts) {
		// Copied into a HashMap because the Map.of result cannot be modified, and realm.knownHosts
		// is added afterwards.
		Map<String, String> properties = new HashMap<>(Map.of("directory.name", directoryName, "directory.url", listener.getUrl()));
		properties.put("realm.knownHosts", knownHosts);
		return properties;
	}

	ResourceConfirmationException asked(String knownHosts) {
		systemConfiguration.setValue("ssl.strict", "true");
		ResourceConfirmationException e = assertThrows(ResourceConfirmationException.class,
				() -> provider.testConnection(knownHosts(knownHosts), null));
		assertEquals("error.unknownHosts", e.getResourceKey());
		assertJdkVerifier();
		return e;
	}

	String line() {
		// Index 3 of the confirmation arguments holds the line offered for acceptance, in the form
		// "localhost RSA " followed by 64 hex digits.
		return (String) asked("").getArgs()[3];
	}

	static String another(String line) {
		// Keeps everything up to and including the last space and replaces the fingerprint with
		// "00", giving a line for the same host and key type that matches no certificate, for
		// example "localhost RSA 00".
		return line.substring(0, line.lastIndexOf(' ') + 1) + "00";
	}

	static void assertJdkVerifier() {
		// The JDK's default verifier is a nested class of HttpsURLConnection; this checks that any
		// verifier used during the connection was removed afterwards.
		assertSame(HttpsURLConnection.class, HttpsURLConnection.getDefaultHostnameVerifier().getClass().getEnclosingClass());
	}

	boolean logon() throws Exception {
		return provider.verifyPassword(user("alice"), "alice-secret".toCharArray());
	}

	@Test
	public void aStrictTestAsksToAcceptAnUnknownCertificate() {
		Object[] args = asked("").getArgs();
		assertEquals("localhost", args[0]);
		assertEquals("RSA", args[1]);
		assertTrue(((String) args[2]).contains("CN=localhost"));
		assertTrue(((String) args[3]).matches("localhost RSA [0-9a-f]{64}"));
	}

	@Test
	public void anAcceptedCertificatePassesAndAnotherIsAskedAgain() throws Exception {
		String line = line();
		provider.testConnection(knownHosts(line), null);
		assertJdkVerifier();
		String other = another(line);
		// When the known hosts hold only the altered line, the offered value is that list joined
		// with the new line through implodeValues, in that order.
		assertEquals(ResourceUtils.implodeValues(new String[] { other, line }), asked(other).getArgs()[3]);
	}

	@Test
	public void withoutStrictOrAuthorizationTheTestDoesNotAsk() throws Exception {
		// ssl.strict is still false from the fixture's reset, so this call does not ask; the
		// second call has strict on but certificate authorization off.
		provider.testConnection(knownHosts(""), null);
		systemConfiguration.setValue("ssl.strict", "true");
		provider.setAuthorizeCertificates(false);
		provider.testConnection(knownHosts(""), null);
		assertJdkVerifier();
	}

	@Test
	public void aLogonOpensItsConnectorThroughTheRealmsKnownHosts() throws Exception {
		// Reconciles first so that user("alice") exists for logon.
		job.reconcile(realm, false);
		String line = line();
		realmService.updateRealm(realm, knownHosts(line));
		assertTrue(logon());
		assertJdkVerifier();

		// Both a wrong fingerprint and an empty list make the logon fail with an IOException
		// instead of a question.
		for (String unknown : new String[] { another(line), "" }) {
			realmService.updateRealm(realm, knownHosts(unknown));
			IOException e = assertThrows(IOException.class, this::logon);
			assertEquals("Could not connect to the directory: Unknown certificate for localhost", e.getMessage());
			assertJdkVerifier();
		}
	}

	@Test
	public void anOpenFailingForAnotherReasonSurfacesThatReason() throws Exception {
		// With the listener closed, opening fails for a connection reason, and that reason is what
		// must surface, not an unknown-host question.
		listener.close();
		systemConfiguration.setValue("ssl.strict", "true");
		ConnectorException e = assertThrows(ConnectorException.class, () -> provider.testConnection(knownHosts(""), null));
		assertTrue(e.getMessage().startsWith("Could not open " + listener.getUrl()));
		assertJdkVerifier();
	}

	@Test
	public void theHostVerifierAcceptsOnlyAKnownHostLine() throws Exception {
		// A verifier with no known hosts throws while the connector opens, and the exception
		// carries the hostname and session used below.
		httpUtils.setVerifier(new X509RealmHostVerifier(List.of()));
		CertificateVerificationException e = assertThrows(CertificateVerificationException.class,
				() -> provider.createConnectorFromProperties(knownHosts("")));
		String line = new X509KnownHost(e.getHostname(), e.getSession()).toString();
		// Accepted because one line in the list matches this host and certificate.
		assertTrue(new X509RealmHostVerifier(List.of(another(line), line)).verify("localhost", e.getSession()));
		assertThrows(CertificateVerificationException.class,
				() -> new X509RealmHostVerifier(List.of(line)).verify("otherhost", e.getSession()));
	}
}
