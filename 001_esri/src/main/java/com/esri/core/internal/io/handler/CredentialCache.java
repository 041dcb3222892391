package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * The credentials of a service as the request handlers take them, under the lookup names that
 * callers use.
 */
public class CredentialCache extends ServiceCredentials {

	/** Credentials kept by URL for the layers of a web map. */
	public static final Map<String, UserCredentials> CACHE = new HashMap<String, UserCredentials>();

	public static final Map<String, UserCredentials> credentialsByUrl = CACHE;

	CredentialCache(String serviceURL, UserCredentials credentials) throws EsriSecurityException {
		super(serviceURL, credentials);
	}

	/** Null for a missing URL or empty credentials (whose cached account is then cleared). */
	public static CredentialCache forService(String serviceURL, UserCredentials credentials)
			throws EsriSecurityException {
		if (serviceURL == null || serviceURL.trim().length() == 0)
			return null;
		if (credentials == null || credentials.isEmpty()) {
			clearCachedCredentials(serviceURL);
			return null;
		}
		return new CredentialCache(serviceURL, credentials);
	}

	public static CredentialCache forUrl(String url, UserCredentials credentials) throws EsriSecurityException {
		return forService(url, credentials);
	}

	public static CredentialCache lookup(String url, UserCredentials credentials) throws EsriSecurityException {
		return forService(url, credentials);
	}

	public static CredentialCache getCredentials(String url, UserCredentials credentials)
			throws EsriSecurityException {
		return forService(url, credentials);
	}

	public static CredentialCache credentialsFor(String url, UserCredentials credentials)
			throws EsriSecurityException {
		return forService(url, credentials);
	}
}
