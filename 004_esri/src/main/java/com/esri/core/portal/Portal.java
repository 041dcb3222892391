package com.esri.core.portal;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.OAuthCredentialBuilder;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.PortalInfoTask;
import com.esri.core.internal.tasks.ags.ServiceVersionTask;
import com.esri.core.internal.tasks.ags.PortalUserTask;
import com.esri.core.internal.tasks.ags.PortalGroupQueryTask;
import com.esri.core.internal.tasks.ags.PortalItemQueryTask;
import com.esri.core.internal.tasks.ags.PortalTaskParameters;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.OAuthTokenTask;
import com.esri.core.internal.tasks.oauth.OAuthResult;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonParser;

/**
 * Represents an ArcGIS portal site. Use this class to access portal
 * content and search.
 * 
 */
public class Portal {

	static final String CONNECTION_REQUIRED_MESSAGE = "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method.";

	private final String portalUrl;

	private volatile String sharingUrl;

	private String version = null;

	volatile UserCredentials credentials;

	private PortalUser currentUser = null;

	private PortalInfo portalInfo = null;

	final AtomicBoolean preVersion162Flag = new AtomicBoolean(false);

	public static String DEFAULT_CULTURE;

	static {
		// Builds a culture string such as "en-US" from language "en" and country "US". It is null
		// if either part is empty.
		Locale defaultLocale = Locale.getDefault();
		if ((defaultLocale != null)) {
			String lang = defaultLocale.getLanguage();
			String country = defaultLocale.getCountry();
			if (lang != null && !"".equals(lang.trim()) && country != null && !"".equals(country.trim())) {
				StringBuilder local = new StringBuilder();
				local.append(lang);
				local.append('-');
				local.append(country);
				DEFAULT_CULTURE = local.toString();
			} else {
				DEFAULT_CULTURE = null;
			}
		} else {
			DEFAULT_CULTURE = null;
		}
	}

	/**
	 * Construct a Portal object.
	 * 
	 * @param portalUrl
	 * @param credentials
	 */
	public Portal(String portalUrl, UserCredentials credentials) {
		if (portalUrl == null || portalUrl.trim().length() == 0) {
			throw new IllegalArgumentException("Portal URL == null");
		} else {
			String pUrl;
			if (portalUrl.endsWith("/")) {
				pUrl = portalUrl.substring(0, portalUrl.length() - 1);
			} else {
				pUrl = portalUrl;
			}
			this.portalUrl = pUrl;
			initCredentials(credentials);
		}
	}

	/**
	 * Fetch the portal url + /arcgismobile.txt contents, if any.
	 * 
	 * @return InputStream to a text file. null if none was found or an error
	 *         occurred.
	 */
	public InputStream fetchTxtFileContents() {
		InputStream retVal = null;
		HttpGet fileRequest;
		try {
			// The caller owns and must close the returned stream. Any exception, including a
			// missing entity, yields null.
			fileRequest = new HttpGet(getUrl() + "/arcgismobile.txt");
			HttpResponse fileResponse = new DefaultHttpClient().execute(fileRequest);
			if (fileResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity fileResponseEntity = fileResponse.getEntity();
				retVal = fileResponseEntity.getContent();
			}
		} catch (Exception e) {
			// a missing or unreadable file yields null
		}
		return retVal;
	}

	/**
	 * Fetches a set of items based on the query parameters.
	 * 
	 * @param queryParams
	 * @return a query result set of portal items
	 * @throws Exception
	 */
	public PortalQueryResultSet<PortalItem> findItems(PortalQueryParams queryParams) throws Exception {
		PortalTaskParameters params = new PortalTaskParameters(this);
		params.setQueryParams(queryParams);
		final PortalItemQueryTask itemTask = new PortalItemQueryTask(params, findSharingUrl(), credentials);

		return itemTask.queryItems();
	}

	/**
	 * Fetches a set of groups based on the query parameters.
	 * 
	 * @param queryParams
	 * @return a query result set of portal groups
	 * @throws Exception
	 */
	public PortalQueryResultSet<PortalGroup> findGroups(PortalQueryParams queryParams) throws Exception {
		PortalTaskParameters params = new PortalTaskParameters(this);
		params.setQueryParams(queryParams);
		final PortalGroupQueryTask groupTask = new PortalGroupQueryTask(params, findSharingUrl(), credentials);

		return groupTask.queryGroups();
	}

	/**
	 * Gets the portal url this object points to.
	 * 
	 * @return portal url
	 */
	public String getUrl() {
		return secureUrlIfNeeded(this.portalUrl);
	}

	/**
	 * Returns the arcgis REST api url ending with /sharing/rest, or /sharing/
	 * on older portals. Calling this method may cause a roundtrip to the server.
	 * 
	 * @return arcgis REST api url
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	public String findSharingUrl() throws EsriSecurityException, Exception {
		if (this.sharingUrl == null) {
			// Shares its lock with fetchVersion, so concurrent first calls do the discovery round
			// trip once. The token service URL can only be derived once sharingUrl is known.
			synchronized (this.preVersion162Flag) {
				try {
					fetchVersion();
				} catch (Exception e) {
					throw e;
				}
				ensureTokenServiceUrl();
			}
		}
		return secureUrlIfNeeded(this.sharingUrl);
	}

	/**
	 * Gets a copy of the credentials this portal is authenticated with or null
	 * if not authenticated.
	 * 
	 * @return portal credentials or null
	 */
	public UserCredentials getCredentials() {
		return this.credentials == null ? null : this.credentials.getCopy();
	}

	private void initCredentials(UserCredentials credentials) {
		if (credentials == null) {
			this.credentials = credentials;
			return;
		}

		ensureTokenServiceUrl();

		this.credentials = credentials.getCopy();
	}

	private void ensureTokenServiceUrl() {
		if ((this.credentials != null) && (this.credentials.getTokenServiceUrl() == null) && (this.sharingUrl != null)) {
			String tokenServiceUrl = this.sharingUrl.replace("http://", "https://");

			tokenServiceUrl += "/generateToken";

			this.credentials.setTokenServiceUrl(tokenServiceUrl);
		}
	}

	public PortalUser fetchUser() throws Exception {
		// Cached after the first fetch. Returns null when there are no credentials or no user
		// name.
		if (currentUser == null && (credentials != null && credentials.getUserName() != null)) {
			PortalTaskParameters params = new PortalTaskParameters(this);
			final PortalUserTask userTask = new PortalUserTask(params, this.findSharingUrl(), credentials);
			currentUser = userTask.fetchPortalUser();
		}

		return currentUser;
	}

	public PortalInfo fetchPortalInfo() throws Exception {
		// Cached after the first fetch. Once loaded, its sslRequired setting drives the https
		// rewriting in getUrl and findSharingUrl.
		if (this.portalInfo == null) {
			PortalTaskParameters params = new PortalTaskParameters(this);
			final PortalInfoTask infoTask = new PortalInfoTask(params, this.findSharingUrl(), credentials);
			this.portalInfo = infoTask.fetchPortalInfo();
		}
		return this.portalInfo;
	}

	public String fetchVersion() throws Exception {
		if (version == null) {
			synchronized (this.preVersion162Flag) {
				// The first successful discovery fixes sharingUrl. /sharing/rest is tried first.
				// Any non-security failure falls back to /sharing/ and marks the portal as
				// pre-1.6.2. If the fallback also fails, its exception propagates and sharingUrl
				// stays null.
				if (this.sharingUrl == null) {
					try {
						loadVersion(this.portalUrl + "/sharing/rest");
						// sharingUrl is assigned only after loadVersion succeeds, so a failed call
						// leaves discovery to be retried.
						this.sharingUrl = this.portalUrl + "/sharing/rest";
						this.preVersion162Flag.set(false);
					} catch (Exception e) {
						// Security failures are rethrown, so a credentials problem is not taken as
						// a sign of an older portal.
						if (e instanceof EsriSecurityException) {
							throw e;
						}
						loadVersion(this.portalUrl + "/sharing/");
						this.sharingUrl = this.portalUrl + "/sharing/";

						this.preVersion162Flag.set(true);
					}
					ensureTokenServiceUrl();
				} else {
					loadVersion(this.sharingUrl);
				}
			}
		}
		return version;
	}

	private void loadVersion(String url) throws Exception {
		PortalTaskParameters params = new PortalTaskParameters(this);
		final ServiceVersionTask versionTask = new ServiceVersionTask(params, url, credentials);

		this.version = versionTask.fetchServiceVersion();

		// After a successful version call, credentials with type NONE are switched to TOKEN.
		if ((this.credentials != null) && (this.credentials.getAuthenticationType() == UserCredentials.AuthenticationType.NONE)) {
			this.credentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
		}
	}

	/**
	 * Sends a request to a given url but does not close the stream.
	 * 
	 * @param url
	 *            URL string
	 * 
	 * @return parser over the response
	 * @throws Exception
	 */
	public JsonParser sendRequest(String url) throws EsriSecurityException, Exception {
		// The caller must close the returned parser.
		return JsonRequestHandler.execute(url, null, CredentialCache.lookup(url, credentials));
	}

	public boolean isPreVersion162() {
		try {
			// Triggers discovery if needed. If discovery fails, the error is swallowed and the
			// flag keeps its last value, false unless an earlier fallback set it.
			findSharingUrl();
		} catch (Exception ex) {
			// the flag keeps its current value
		}
		return this.preVersion162Flag.get();
	}

	/**
	 * Sends a post request to a given url but does not close the stream.
	 * 
	 * @param url
	 *            URL string
	 * 
	 * @return parser over the response
	 * @throws Exception
	 */
	public JsonParser postRequest(String url) throws EsriSecurityException, Exception {
		return JsonRequestHandler.execute(url, null, true, CredentialCache.lookup(url, credentials));
	}

	private String secureUrlIfNeeded(String url) {
		if ((this.portalInfo != null ? this.portalInfo.sslRequired : false) && url.startsWith("http:")) {
			return url.replace("http:", "https:");
		}
		return url;
	}

	@Override
	public String toString() {
		return "Portal [portalUrl=" + portalUrl + ", sharingUrl=" + sharingUrl + ", version=" + version + ", credentials=" + credentials + ", currentuser=" + currentUser + "]";
	}

	/**
	 * This function will preform an OAuth authentication against the ArcGIS
	 * portal or online account.
	 * 
	 * @param clientSecret
	 *            - generated ArcGIS Platform secret
	 * @param clientID
	 *            - specific ArcGIS Platform Id
	 * @param userAuth
	 *            - callback handler for the user to obtain the authorization
	 * @param complete
	 *            - function to invoke once the OAuth flow has been executed
	 */
	public void doOAuthUserAuthenticate(final String clientSecret, final String clientID, final GetAuthCodeCallback userAuth, final CallbackListener<Portal> complete) {
		// The out-of-band redirect URI from the OAuth 2.0 specification, for clients that take the
		// authorization code from the user.
		final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

		this.doOAuthUserAuthenticate(clientSecret, clientID, REDIRECT_URI, userAuth, complete);
	}

	public void doOAuthUserAuthenticate(final String clientSecret, final String clientID, final String redirectURI, final GetAuthCodeCallback userAuth, final CallbackListener<Portal> complete) {

		try {
			String url = this.findSharingUrl();
			String authUri = GetTokenTaskParameters.getAuthorizeUrl(url, clientID, redirectURI);
			String authCode = userAuth.getAuthcode(authUri);

			GetTokenTaskParameters params = new GetTokenTaskParameters(authCode, clientSecret, clientID, redirectURI);
			runOAuthTask(clientSecret, clientID, complete, params);

		} catch (Exception e) {
			complete.onError(e);
			return;
		}

	}

	/**
	 * This function will preform an OAuth authentication against the ArcGIS
	 * portal or online account.
	 * 
	 * @param clientSecret
	 *            - generated ArcGIS Platform secret
	 * @param clientID
	 *            - specific ArcGIS Platform Id
	 * @param complete
	 *            - function to invoke once the OAuth flow has been executed
	 * @throws Exception
	 */
	public void doOAuthAppAuthenticate(final String clientSecret, final String clientID, final CallbackListener<Portal> complete) throws Exception {
		GetTokenTaskParameters params = new GetTokenTaskParameters(clientSecret, clientID);
		runOAuthTask(clientSecret, clientID, complete, params);
	}

	public void doOAuthDeviceAuthenticate(final String clientId, final CallbackListener<Portal> complete) throws Exception {
		GetTokenTaskParameters params = new GetTokenTaskParameters(clientId);
		runOAuthTask(null, clientId, complete, params);
	}

	private void runOAuthTask(final String clientSecret, final String clientId, final CallbackListener<Portal> complete, GetTokenTaskParameters params) throws Exception {
		// The token request always goes over https, whatever scheme the sharing URL has.
		final String url = this.findSharingUrl().replace("http://", "https://");

		// The task runs asynchronously on TaskExecutors.executor. On success, credentials are
		// replaced with the OAuth-built ones before complete is called, so the callback sees the
		// authenticated portal.
		final OAuthTokenTask tokenTask = new OAuthTokenTask(params, url, new TaskListener() {

			@Override
			public void onError(Throwable e) {
				complete.onError(e);
			}

			public void onCompletion(short statusCode, OAuthResult result) {
				credentials = OAuthCredentialBuilder.build(url, clientSecret, clientId, result);

				complete.onCallback(Portal.this);
			}

			@Override
			public void onCompletion(short statusCode, Object d) {
				this.onCompletion(statusCode, (OAuthResult) d);
			}

		});
		TaskExecutors.executor.submit(tokenTask);
	}

	/**
	 * Obtains the authorization code for the given authorization URI.
	 */
	public interface GetAuthCodeCallback {
		public String getAuthcode(final String authURI);
	}
}
