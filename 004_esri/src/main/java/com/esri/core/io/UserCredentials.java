/*
 * Holds one set of credentials by passing each getter and setter through to a private
 * CredentialStore, which keeps the domain, user account, token with expiry and referer, token
 * service URL, SSL flag and authentication type. Static methods forward trust-store setup, service
 * authentication detection and cache clearing to CredentialStore and CredentialCache. Equality,
 * hashing and toString defer to the store, so two instances are equal exactly when their stores
 * are. Serialization writes only the store object, and a static flag shared by every instance
 * picks how reading restores it.
 */
package com.esri.core.io;

import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.CredentialStore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStore;

public class UserCredentials implements Serializable {

	public enum AuthenticationType {
		NONE, TOKEN, HTTP, CERTIFICATE, UNKNOWN
	}

	private static final long		serialVersionUID	= 5661154003751399898L;
	private CredentialStore			store;
	/**
	 * Shared by all instances in the process: when true, readObject uses the stream's default
	 * field reading instead of reading back the single store object that writeObject writes.
	 */
	private static boolean			defaultReadObject = false;

	public UserCredentials() {
		store = new CredentialStore();
	}

	public UserCredentials(UserCredentials other) {
		// The copy gets a store object distinct from the other instance's, built from it by
		// CredentialStore's own copy constructor.
		store = new CredentialStore(other.store);
	}

	public UserCredentials getCopy() {
		return new UserCredentials(this);
	}

	public static void setTrustStore(KeyStore trustStore) throws EsriSecurityException {
		// Passes null for both the client certificate store and its password, so only the trust
		// store is supplied.
		setTrustStore(null, null, trustStore);
	}
	
	public static void setTrustStore(KeyStore clientCertStore, String clientCertPass, KeyStore truststore) throws EsriSecurityException {
		CredentialStore.setTrustStore(clientCertStore, clientCertPass, truststore);
	}
	
	public String getDomain() {
		return store.getDomain();
	}

	public void setDomain(String domain) {
		store.setDomain(domain);
	}

	public void setUserAccount(String username, String password) {
		store.setUserAccount(username, password);
	}

	public void setUserName(String userName) {
		store.setUserName(userName);
	}

	public void setUserToken(String token, String referer) {
		// Delegates to the three-argument overload with -1 as the expiry.
		this.setUserToken(token, -1, referer);
	}
	
	public void setUserToken(String token, long expiry, String referer) {
		store.setUserToken(token, expiry, referer);
	}

	public void setTokenServiceUrl(String tokenServiceUrl) {
		store.setTokenServiceUrl(tokenServiceUrl);
	}

	public String getToken() {
		return store.getToken();
	}

	public long getTokenExpiry() {
		return store.getTokenExpiry();
	}

	public String getReferer() {
		return store.getReferer();
	}

	public String getTokenServiceUrl() {
		return store.getTokenServiceUrl();
	}

	public String getUserName() {
		return store.getUserName();
	}

	public String getPassword() {
		return store.getPassword();
	}

	public boolean isSSLRequired() {
		return store.isSSLRequired();
	}

	public void setSSLRequired(boolean isSSLRequired) {
		store.setSSLRequired(isSSLRequired);
	}

	public static AuthenticationType getServiceAuthenticationType(String serviceUrl) {
		return CredentialStore.detectAuthenticationType(serviceUrl);
	}

	public static void clearCachedCredentials(String domain) throws EsriSecurityException {
		CredentialCache.clearCachedCredentials(domain);
	}

	public AuthenticationType getAuthenticationType() {
		return store.getAuthenticationType();
	}

	public void setAuthenticationType(AuthenticationType type) {
		store.setAuthenticationType(type);
	}

	public boolean isEmpty() {
		return store.isEmpty();
	}

	@Override
	public int hashCode() {
		return store.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares by store alone; any object that passes the instanceof check, subclasses
		// included, is compared this way.
		return this == obj || (obj instanceof UserCredentials && store.equals(((UserCredentials) obj).store));
	}

	@Override
	public String toString() {
		return store.toString();
	}
	
	public static boolean isDefaultReadObject() {
		return defaultReadObject;
	}

	public static void setDefaultReadObject(boolean defaultReadObject) {
		UserCredentials.defaultReadObject = defaultReadObject;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Writes only the store, as one object with no default field data before it; the
		// non-default branch of readObject reads exactly that object back.
		out.writeObject(store);
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
	{
		// The branch follows the static flag's value when reading, whatever it was when the object
		// was written.
		if (defaultReadObject)
			in.defaultReadObject();
		else
			store = (CredentialStore)in.readObject();
	}
}
