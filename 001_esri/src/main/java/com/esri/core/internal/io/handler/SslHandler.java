/*
 * Rebuilds the shared HTTP client with an SSL context made from a client key store and a trust
 * store; a null store is simply left out of the context.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;

import java.security.KeyStore;

import org.apache.http.ssl.SSLContextBuilder;

/**
 * The key stores of the HTTP client: a client certificate store and a trust store.
 */
public class SslHandler {

	public static void setKeyStores(KeyStore clientStore, String password, KeyStore trustStore)
			throws EsriSecurityException {
		try {
			SSLContextBuilder builder = new SSLContextBuilder();
			if (clientStore != null)
				builder.loadKeyMaterial(clientStore, password == null ? null : password.toCharArray());
			if (trustStore != null)
				builder.loadTrustMaterial(trustStore, null);
			// The new client replaces the one held in HttpHandler's static field only after every
			// step has succeeded, so a failure leaves the old client in place.
			HttpHandler._httpclient = HttpHandler.createClient(builder.build());
		} catch (Exception e) {
			throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, e.getMessage(), e);
		}
	}
}
