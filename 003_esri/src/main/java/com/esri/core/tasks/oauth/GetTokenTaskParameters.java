package com.esri.core.tasks.oauth;

import java.util.Map;

/**
 * Parameters for requesting an OAuth token to access secured services.
 * <p>
 * A token can be requested with the identity of a <b>user</b>, given an
 * authorization code; with the identity of the <b>application</b>, given the
 * app's secret and id; or to <b>register a device</b>, given only the app's
 * id.
 * <h3>Using user identity</h3> Use
 * {@link #getAuthorizationUrl(String, String)} to generate the URL that the
 * user needs to log in to in a web browser. Once the authorization code is
 * returned, create the <code>GetTokenTaskParameters</code> with the code,
 * application secret and application id.
 * <h3>Using application identity</h3> Use the <i>application</i>'s secret and
 * id to create the parameters object. Only put the application secret in an
 * app if the consequences of it being extracted from the app are acceptable.
 */
public class GetTokenTaskParameters extends OAuthTaskParameters {
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructor that was called. It picks the grant type in
	 * generateRequestParams and the checks in validate.
	 */
	private enum AuthType {
		USER, APPLICATION, DEVICE
	}

	/**
	 * Slots are filled in order: base URL, client id, redirect URI. String.format inserts them as
	 * given, with no URL encoding. A base URL ending in "/" gives a double slash before oauth2.
	 */
	private static final String AUTH_URL_FORMAT = "%s/oauth2/authorize?client_id=%s&response_type=code&redirect_uri=%s";

	/**
	 * Set only by the user-identity constructor; it stays null for application and device objects.
	 */
	private String _redirectUri;
	private String _authorizationCode;
	private AuthType _authType;

	/**
	 * Creates an instance of token request parameters with application's secret
	 * and id. This type of token will get an identity associated with the
	 * <i>application</i> as opposed to principles.
	 * 
	 * @param appSecret The application's secret -- see: {@link #getAppSecret}.
	 * @param appId The application's id -- see: {@link #getAppId}.
	 */
	public GetTokenTaskParameters(String appSecret, String appId) {
		// No authorization code is held, so validate passes only with a non-empty secret.
		_appSecret = appSecret;
		_appId = appId;
		_authType = AuthType.APPLICATION;
	}

	/**
	 * Creates an instance of token request parameters. The principle for whom
	 * the token is requested is determined by the provided authorization code.
	 * The redirect URI is set to <i>urn:ietf:wg:oauth:2.0:oob</i>.
	 * 
	 * @param authorizationCode The code that identifies a principle.
	 * @param appSecret The application's secret -- see: {@link #getAppSecret}.
	 * @param appId The application's id -- see: {@link #getAppId}.
	 */
	public GetTokenTaskParameters(String authorizationCode, String appSecret,
			String appId) {
		// Passing null makes the four-argument constructor use the out-of-band default.
		this(authorizationCode, appSecret, appId, null);
	}

	/**
	 * Creates an instance of token request parameters. The principle for whom
	 * the token is requested is determined by the provided authorization code.
	 * 
	 * @param authorizationCode The code that identifies a principle.
	 * @param appSecret The application's secret -- see: {@link #getAppSecret}.
	 * @param appId The application's id -- see: {@link #getAppId}.
	 * @param redirectUri Typically the same URI as in the authorization code
	 *        request. When null or empty, <i>urn:ietf:wg:oauth:2.0:oob</i> is
	 *        used.
	 */
	public GetTokenTaskParameters(String authorizationCode, String appSecret,
			String appId, String redirectUri) {
		_authorizationCode = authorizationCode;
		_appSecret = appSecret;
		_appId = appId;
		// Null and "" both fall back to the out-of-band URI, so an empty redirect URI is never
		// sent.
		_redirectUri = (redirectUri == null || redirectUri.isEmpty()) ? "urn:ietf:wg:oauth:2.0:oob"
				: redirectUri;
		_authType = AuthType.USER;
	}

	/**
	 * Creates an instance of token request parameters with application's id.
	 * This will create a device parameters.
	 * 
	 * @param appId The application's id -- see: {@link #getAppId}.
	 */
	public GetTokenTaskParameters(String appId) {
		// No secret is held, so the base map carries only client_id.
		_appId = appId;
		_authType = AuthType.DEVICE;
	}

	/**
	 * Generate the request parameters for GetTokenTaskParameters.
	 * 
	 * @return {@link Map} object containing the request parameters for the
	 *         REST.
	 */
	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// The base map already holds client_id, plus client_secret when one is set. Each case adds
		// only the keys for its own grant.
		Map<String, String> map = super.generateRequestParams();
		// Every constructor sets _authType, so no case is missed.
		switch (_authType) {
		case DEVICE:
			map.put("grant_type", "device");
			break;
		case USER:
			map.put("grant_type", "authorization_code");
			// validate accepts a user object that has a secret but no code, so this value can be
			// null.
			map.put("code", _authorizationCode);
			map.put("redirect_uri", _redirectUri);
			break;
		case APPLICATION:
			map.put("grant_type", "client_credentials");
			break;
		}
		return map;
	}

	/**
	 * Validate the state of this object.<br>
	 * For a device the only requirement is that app id is available. <br>
	 * For user and application types the app id and either an authorization
	 * code or an app secret are required.
	 * 
	 * @return Whether the provided parameters are valid.
	 */
	@Override
	public boolean validate() {
		// The base check requires a non-empty app id. The type-specific checks run only when it
		// passes.
		boolean v = super.validate();
		if (v) {
			switch (_authType) {
			case DEVICE:
				v = true;
				break;
			default:
				// User and application types share this check: either a code or a secret is
				// enough. An application object with an empty secret fails.
				if (stringNullOrEmpty(_authorizationCode) && stringNullOrEmpty(_appSecret)) {
					v = false;
				}
				break;
			}
		}
		return v;
	}

	/**
	 * Returns an easy way to know whether this is a parameters object for
	 * device registration, as created by: {@link #GetTokenTaskParameters(String)}.
	 * 
	 * @return An indication of whether this is a device-level token
	 */
	public boolean isRegisterDevice() {
		return _authType == AuthType.DEVICE;
	}

	/**
	 * Creates a URL that can be used to authorize the app to access user's
	 * resources. The redirect URI is <i>urn:ietf:wg:oauth:2.0:oob</i> and an
	 * http address is turned into https.
	 * 
	 * @param sharingUrl The base URL of the portal.
	 * @param appId The application's id.
	 * @return The authorization URL.
	 */
	public static String getAuthorizationUrl(String sharingUrl,
			String appId) {
		// Gives the same result as the three-argument overload called with a null redirect URI.
		return String.format(AUTH_URL_FORMAT,
				makeHttps(sharingUrl), appId, "urn:ietf:wg:oauth:2.0:oob");
	}

	/**
	 * Creates a URL that can be used to authorize the app to access user's
	 * resources. An http address is turned into https.
	 * 
	 * @param sharingUrl The base URL of the portal.
	 * @param appId The application's id.
	 * @param redirectUri The redirect URI; when null or empty,
	 *        <i>urn:ietf:wg:oauth:2.0:oob</i> is used.
	 * @return The authorization URL.
	 */
	public static String getAuthorizationUrl(String sharingUrl,
			String appId, String redirectUri) {
		return String.format(AUTH_URL_FORMAT,
				makeHttps(sharingUrl), appId,
				(redirectUri == null || redirectUri.isEmpty()) ? "urn:ietf:wg:oauth:2.0:oob"
						: redirectUri);
	}

	private static String makeHttps(String url) {
		String httpsUrl = url;
		final String http = "http://";
		if (httpsUrl.contains(http)) {
			httpsUrl = httpsUrl.replace(http, "https://");
		}
		return httpsUrl;
	}
}
