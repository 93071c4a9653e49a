// Stands in for a directory server's TLS port: answers the handshake a MemoryConnector makes.
package com.identity4j.connector.memory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Listens on the loopback address, on a free port, with the self-signed certificate in
 * memory-directory.p12.
 */
public class TlsListener implements Closeable {

	static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	final SSLServerSocket server;
	final Thread thread = new Thread(this::serve, "tls-listener");

	public TlsListener() throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = TlsListener.class.getResourceAsStream("/memory-directory.p12")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50,
				InetAddress.getLoopbackAddress());
		thread.setDaemon(true);
		thread.start();
	}

	public String getUrl() {
		return "tls://localhost:" + server.getLocalPort();
	}

	void serve() {
		while (!server.isClosed()) {
			// The stub only completes the TLS handshake and then closes the connection without
			// speaking any directory protocol, unlike a real directory server's TLS port, which
			// would go on to answer requests.
			try (Socket socket = server.accept()) {
				((SSLSocket) socket).startHandshake();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns once the port no longer answers.
	 */
	@Override
	public void close() throws IOException {
		server.close();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
