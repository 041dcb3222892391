package com.esri.core.io;

import com.esri.core.internal.io.handler.HttpHandler;
import com.esri.core.internal.io.handler.SslHandler;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonParser;

/**
 * A helper class for setting geoservices secure end point authentication credentials
 */

public class UserCredentials implements Serializable {
	private static final long serialVersionUID = 5661154003751399898L;
	protected String userName = null;
	private String password = null;
	private String token = null;
	private String tokenServiceUrl = null;
	private String referer = null;
	/**
	 * Static, so it is shared by all credentials and is neither serialized nor copied with an
	 * instance.
	 */
	private static KeyStore trustStore = null;
	protected boolean _SSLRequired;

	private AuthenticationType authenticationType = null;

	private long tokenExpiry;

	/**
	 * Starts empty rather than null, and equals and hashCode treat those two values differently.
	 */
	private String domain = "";

	/**
	 * Enumeration for the type of end point authentication required
	 */
	public enum AuthenticationType {
		/**
		 * The user didn't specify any authentication credentials
		 */
		NONE,
		/**
		 * The user specified the token service url and credentials to generate a
		 * token
		 */
		TOKEN,
		/**
		 * The user specified the credentials to be used for Basic/NTLM
		 * authentication
		 */
		HTTP,
		/**
		 * Unknown authentication type
		 */
		UNKNOWN;
	}

	/**
	 * Default constructor
	 */
	public UserCredentials() {
		// do nothing
	}

	/**
	 * Copy Constructor
	 * 
	 * @param uc
	 *            the credentials to copy
	 */
	public UserCredentials(UserCredentials uc) {
		// A null source leaves every field at its default.
		if (uc != null) {
			this.token = uc.token;
			this.userName = uc.userName;
			this.password = uc.password;
			this.tokenServiceUrl = uc.tokenServiceUrl;
			this.tokenExpiry = uc.tokenExpiry;
			this.referer = uc.referer;
			this._SSLRequired = uc._SSLRequired;
			this.authenticationType = uc.authenticationType;
			this.domain = uc.domain;
		}
	}

	/**
	 * Gets a copy of this UserCredentials.
	 * 
	 * @return the copy
	 */
	public UserCredentials getCopy() {
		return new UserCredentials(this);
	}

	/**
	 * Sets the KeyStore used for SSL trust.
	 * 
	 * @param store
	 *            the key store containing the trusted CAs
	 * @throws EsriSecurityException
	 *             the esri security exception
	 */
	public static void setTrustStore(KeyStore store)
			throws EsriSecurityException {

		// Nulls mean trust only, with no client certificate.
		setTrustStore(null, null, store);
	}

	/**
	 * Sets the KeyStores used for SSL trust and client certificate
	 * authentication.
	 * 
	 * @param clientStore
	 *            client certificate store
	 * @param pwd
	 *            password for client keystore
	 * @param trustStore
	 *            the key store containing the trusted CAs
	 * @throws EsriSecurityException
	 *             the esri security exception
	 */
	public static void setTrustStore(KeyStore clientStore, String pwd,
			KeyStore trustStore) throws EsriSecurityException {
		// Recorded here and also passed to SslHandler. Because it is static, it affects every
		// instance.
		UserCredentials.trustStore = trustStore;
		SslHandler.setKeyStores(clientStore, pwd, trustStore);
	}

	/**
	 * Gets the domain.
	 * 
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Sets the domain.
	 * 
	 * @param domain
	 *            the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Used to pass the user name and password pair to authenticate with the
	 * ArcGIS Server.
	 * 
	 * @param userName
	 *            the user name to authenticate with
	 * @param password
	 *            the password to authenticate with
	 */
	public void setUserAccount(String userName, String password) {
		// A user name and password can't be added once a token is set.
		if (this.token != null)
			throw new IllegalArgumentException("Token has already been set");

		// Blank values, including all-whitespace ones, are rejected, and the strings are stored
		// untrimmed.
		if ((userName == null) || (userName.trim().length() == 0)
				|| (password == null) || (password.trim().length() == 0))
			throw new IllegalArgumentException(
					"Username and password must be non-empty strings");
		this.userName = userName;
		this.password = password;

		// Clearing the cached type makes the next verifyAuthenticationType call derive it again
		// from the new values. The other setters do the same.
		this.authenticationType = null;
	}

	/**
	 * Used to set the user token and referrer.
	 * 
	 * @param token
	 *            the user's token
	 * @param referer
	 *            the referrer for this token
	 */
	public void setUserToken(String token, String referer) {
		// default of -1 indicates that tokenExpiry time was not set
		setUserToken(token, -1L, referer);
	}

	/**
	 * Sets the user token and referrer and the token expiry time.
	 * 
	 * @param token
	 *            the user's token
	 * @param tokenExpiry
	 *            time when the current token expires
	 * @param referer
	 *            the referrer for this token
	 */
	public void setUserToken(String token, long tokenExpiry, String referer) {
		if ((token == null) || (token.trim().length() == 0)
				|| (referer == null) || (referer.trim().length() == 0))
			throw new IllegalArgumentException(
					"Token and referer must be a non-empty string");

		this.token = token;
		this.referer = referer;
		this.tokenExpiry = tokenExpiry;

		this.authenticationType = null;
	}

	/**
	 * Sets the token service URL.
	 * 
	 * @param tokenServiceUrl
	 *            the token service URL for this authentication
	 */
	public void setTokenServiceUrl(String tokenServiceUrl) {
		if ((tokenServiceUrl == null) || (tokenServiceUrl.trim().length() == 0))
			throw new IllegalArgumentException(
					"Token service URL is invalid " + tokenServiceUrl);

		this.tokenServiceUrl = tokenServiceUrl;

		this.authenticationType = null;
	}

	/**
	 * Gets the token.
	 * 
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Gets the token expiry.
	 * 
	 * @return the token expiry
	 */
	public long getTokenExpiry() {
		return tokenExpiry;
	}

	/**
	 * Gets the referer.
	 * 
	 * @return the referer
	 */
	public String getReferer() {
		return referer;
	}

	/**
	 * Gets the token service URL.
	 * 
	 * @return the token service URL
	 */
	public String getTokenServiceUrl() {
		return tokenServiceUrl;
	}

	/**
	 * Gets the user name.
	 * 
	 * @return the user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Gets the password.
	 * 
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Checks if is SSL required.
	 * 
	 * @return true, if is SSL required
	 */
	public boolean isSSLRequired() {
		return _SSLRequired;
	}

	/**
	 * Sets the SSL required.
	 * 
	 * @param sSLRequired
	 *            the new SSL required
	 */
	public void setSSLRequired(boolean sSLRequired) {
		_SSLRequired = sSLRequired;
		this.authenticationType = null;
	}

	/**
	 * Determines the required type of authentication for accessing this
	 * service.
	 * 
	 * @param url
	 *            the service URL to test
	 * @return the authentication required for this service
	 */
	public static AuthenticationType getServiceAuthenticationType(String url) {
		// Only an empty string is rejected here; a blank one passes.
		if ((url == null) || (url.length() == 0))
			throw new IllegalArgumentException(
					"Must pass in a non-null, non empty string for service URL");

		// Probes the service with an anonymous JSON request and classifies the failure.
		class AuthenticationDetector implements Callable<AuthenticationType> {

			public AuthenticationType detectAuthenticationType() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("f", "json");
				JsonParser parser = null;

				try {
					parser = HttpHandler.executeJsonRequest(url, params);
					// didn't get an exception, so the service is anonymously
					// accessible
					return AuthenticationType.NONE;
				} catch (Exception ex) {
					// Only the exact class counts. A subclass of EsriSecurityException, or any
					// other exception, ends as UNKNOWN.
					if (ex.getClass().equals(EsriSecurityException.class)) {
						EsriSecurityException esriSecurityException = (EsriSecurityException) ex;
						// HTTP is tested first, so a message holding both texts counts as HTTP.
						if (esriSecurityException
								.getMessage()
								.contains(
										EsriSecurityException.HTTP_AUTHENTICATION_FAIL_MESSAGE)) {
							return AuthenticationType.HTTP;
						} else if (esriSecurityException
								.getMessage()
								.contains(
										EsriSecurityException.TOKEN_AUTHENTICATION_FAIL_MESSAGE)
								|| esriSecurityException.getCode() == EsriSecurityException.TOKEN_INVALID
								|| esriSecurityException.getCode() == EsriSecurityException.TOKEN_SERVICE_NOT_FOUND) {
							return AuthenticationType.TOKEN;
						}
					}

				} finally {
					if (parser != null) {
						try {
							parser.close();
						} catch (Exception e) {
						}
					}
				}

				return AuthenticationType.UNKNOWN;
			}

			@Override
			public AuthenticationType call() throws Exception {
				return detectAuthenticationType();
			}
		}

		// The probe runs on its own thread so that the wait can be bounded.
		FutureTask<AuthenticationType> future = new FutureTask<AuthenticationType>(
				new AuthenticationDetector());
		(new Thread(future)).start();
		AuthenticationType result = AuthenticationType.UNKNOWN;
		// wait at most two minutes in case the request blocks
		try {
			// A timeout, interruption or failure in the task leaves the result UNKNOWN. The task
			// is not cancelled, so its thread may keep running the request.
			result = future.get(120L, TimeUnit.SECONDS);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Gets the authentication type.
	 * 
	 * @return the authentication type
	 */
	public AuthenticationType getAuthenticationType() {

		return authenticationType;
	}

	/**
	 * Sets the authentication type.
	 * 
	 * @param type
	 *            the new authentication type
	 */
	public void setAuthenticationType(AuthenticationType type) {
		authenticationType = type;
	}

	/**
	 * Verifies that the correct authentication type is being used for accessing
	 * a service.
	 * 
	 * @return the authentication required for this service
	 */
	public AuthenticationType verifyAuthenticationType() {

		// A cached NONE or TOKEN is returned as is. Null or HTTP is derived again: a token comes
		// first, then a token service URL, then a user name with a password, and NONE otherwise.
		if (authenticationType == null
				|| authenticationType == AuthenticationType.HTTP) {
			if (this.token != null && this.token.trim().length() > 0) {
				authenticationType = AuthenticationType.TOKEN;
			} else if (this.tokenServiceUrl != null
					&& this.tokenServiceUrl.trim().length() > 0) {
				authenticationType = AuthenticationType.TOKEN;
			} else if (this.userName != null && this.userName.trim().length() >= 0
					&& this.password != null && this.password.trim().length() > 0) {
				authenticationType = AuthenticationType.HTTP;
			} else {
				authenticationType = AuthenticationType.NONE;
			}
		}
		
		return authenticationType;
	}

	/**
	 * Checks if is empty.
	 * 
	 * @return true, if is empty
	 */
	public boolean isEmpty() {
		// A token service URL or a password on its own still counts as empty.
		if (this.userName != null && this.userName.trim().length() > 0) {
			return false;
		} else if (this.token != null && this.token.trim().length() > 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (_SSLRequired ? 1231 : 1237);
		result = prime * result + ((domain == null) ? 0 : domain.hashCode());
		result = prime * result + ((referer == null) ? 0 : referer.hashCode());
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		// Folds the 64-bit expiry into an int by XOR of its high and low halves, as Long.hashCode
		// does.
		result = prime * result + (int) (tokenExpiry ^ (tokenExpiry >>> 32));
		result = prime
				* result
				+ ((tokenServiceUrl == null) ? 0 : tokenServiceUrl.hashCode());
		// The cached authentication type is part of identity. Its hash therefore changes after any
		// setter or verifyAuthenticationType call, and verifying one of two equal instances makes
		// them unequal.
		result = prime
				* result
				+ ((authenticationType == null) ? 0 : authenticationType
						.hashCode());
		result = prime * result
				+ ((password == null) ? 0 : password.hashCode());
		result = prime * result
				+ ((userName == null) ? 0 : userName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class check, so a subclass instance never equals a base one.
		if (getClass() != obj.getClass())
			return false;
		UserCredentials other = (UserCredentials) obj;
		if (_SSLRequired != other._SSLRequired)
			return false;
		if (domain == null) {
			if (other.domain != null)
				return false;
		} else if (!domain.equals(other.domain))
			return false;
		if (referer == null) {
			if (other.referer != null)
				return false;
		} else if (!referer.equals(other.referer))
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		if (tokenExpiry != other.tokenExpiry)
			return false;
		if (tokenServiceUrl == null) {
			if (other.tokenServiceUrl != null)
				return false;
		} else if (!tokenServiceUrl.equals(other.tokenServiceUrl))
			return false;
		if (authenticationType != other.authenticationType)
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (userName == null) {
			if (other.userName != null)
				return false;
		} else if (!userName.equals(other.userName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints only the user name, leaving out the password and token.
		return "UserCredentials [Username=" + userName + "]";
	}
}
