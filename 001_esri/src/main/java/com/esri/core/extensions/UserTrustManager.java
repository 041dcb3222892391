/*
 * Acts as an X509 trust manager that delegates to the platform trust manager built from a keystore
 * file. A socket-based server check that the delegate rejects goes to an optional callback. NO
 * rethrows the error. TEMPORARY accepts the chain for that call only. ALWAYS adds the chain's
 * first certificate to the keystore, saves the file and rebuilds the delegate, so later checks
 * pass without asking. Client checks, and server checks without a socket or with an engine, only
 * delegate.
 */
package com.esri.core.extensions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.StandardConstants;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public class UserTrustManager extends X509ExtendedTrustManager {
	/**
	 * Returns the first extended X509 manager the default factory produces for the keystore, or
	 * null if it produces none. A null keystore makes the factory use the platform's default trust
	 * store.
	 */
	public static X509ExtendedTrustManager createTrustManager(
			KeyStore keystore) throws NoSuchAlgorithmException,
			KeyStoreException {
		TrustManagerFactory fact = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		fact.init(keystore);
		for (TrustManager mgr : fact
				.getTrustManagers()) {
			if (mgr instanceof X509ExtendedTrustManager)
				return (X509ExtendedTrustManager) mgr;
		}
		return null;
	}

	public static enum TrustAnswer {
		NO, TEMPORARY, ALWAYS
	}

	@FunctionalInterface
	public static interface TrustCallback {
		TrustAnswer checkServerTrusted(X509Certificate[] chain,
				String requestedServerName, CertificateException orig);
	}

	/**
	 * Rebuilt after every certificate added through the callback; all checks go through the
	 * current instance.
	 */
	private X509ExtendedTrustManager trustManager;

	private KeyStore keystore;
	private String keystoreFilename;
	private String keystorePassword;
	private TrustCallback trustCallback;

	public UserTrustManager(String keystoreFilename, String keystorePassword,
			TrustCallback trustCallback) throws GeneralSecurityException,
			IOException {
		this.keystoreFilename = keystoreFilename;
		this.keystorePassword = keystorePassword;
		this.trustCallback = trustCallback;

		keystore = KeyStore.getInstance(KeyStore.getDefaultType());

		// A missing keystore file is not an error: the keystore starts empty and is written only
		// when a certificate is first added.
		try {
			try (FileInputStream in = new FileInputStream(keystoreFilename)) {
				keystore.load(in, keystorePassword.toCharArray());
			}
		} catch (FileNotFoundException e) {
			keystore.load(null, null);
		}

		createTrustManager();
	}

	private void createTrustManager() throws NoSuchAlgorithmException,
			KeyStoreException {
		// While the keystore is empty, the platform default trust store is used. Once it has
		// entries, only those entries are trusted by the delegate.
		if (keystore.size() == 0)
			trustManager = createTrustManager(null);
		else
			trustManager = createTrustManager(keystore);
	}

	public void setTrustCallback(TrustCallback trustCallback) {
		this.trustCallback = trustCallback;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType, socket);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType,
			SSLEngine engine) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType, engine);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			SSLEngine engine) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType, engine);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			Socket socket) throws CertificateException {
		checkServerTrusted(chain, authType, socket, null);
	}

	/**
	 * The cause, when given, is passed to the callback in place of the delegate's exception. No
	 * callback means the delegate's verdict stands.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType,
			Socket socket, CertificateException cause)
			throws CertificateException {
		try {
			trustManager.checkServerTrusted(chain, authType, socket);
		} catch (CertificateException e) {
			if (trustCallback == null)
				throw e;
			String requestedServerName = getRequestedServerName(socket);
			TrustAnswer answer = trustCallback.checkServerTrusted(chain,
					requestedServerName, cause != null ? cause : e);
			if (answer == TrustAnswer.NO)
				throw e;
			if (answer == TrustAnswer.ALWAYS) {
				try {
					X509Certificate newCert = chain[0];
					// pick the first unused numeric alias
					int i = 0;
					while (keystore.containsAlias(Integer.toString(i)))
						i++;
					keystore.setCertificateEntry(Integer.toString(i), chain[0]);
					try (FileOutputStream out = new FileOutputStream(keystoreFilename)) {
						keystore.store(out, keystorePassword.toCharArray());
					}
					createTrustManager();
					return;
				} catch (KeyStoreException | NoSuchAlgorithmException
						| IOException e1) {
					// The method then returns without throwing, so the chain is accepted for this
					// call even though it was not saved.
					Activator.getDefault().log.severe("Failed to add certificate to keystore", e1);
				}
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}

	/**
	 * Returns the first SNI host name requested in the handshake. It returns null if the socket is
	 * not an SSL socket, is not connected, has no extended handshake session, or requested no host
	 * name. Names that are not already host-name objects are rebuilt from their encoded bytes;
	 * entries that fail this are logged and skipped.
	 */
	private String getRequestedServerName(Socket socket) {
		String requestedServerName = null;
		if ((socket instanceof SSLSocket)) {
			SSLSocket sslSocket = (SSLSocket) socket;
			if (sslSocket.isConnected()) {
				SSLSession sslSession = sslSocket.getHandshakeSession();
				if ((sslSession instanceof ExtendedSSLSession)) {
					ExtendedSSLSession extendedSession = (ExtendedSSLSession) sslSession;

					for (SNIServerName serverName : extendedSession
							.getRequestedServerNames()) {
						// SNIHostName
						if (serverName.getType() == StandardConstants.SNI_HOST_NAME) {
							SNIHostName requestedSNI = null;

							if ((serverName instanceof SNIHostName))
								requestedSNI = (SNIHostName) serverName;
							else {
								try {
									requestedSNI = new SNIHostName(
											serverName.getEncoded());
								} catch (IllegalArgumentException ex) {
									Activator
											.getDefault()
											.log.warning(
													"Failed to get hostname from SSL socket",
													ex);
								}
							}
							if (requestedSNI != null) {
								requestedServerName = requestedSNI
										.getAsciiName();
								break;
							}
						}
					}
				}
			}
		}
		return requestedServerName;
	}
}
