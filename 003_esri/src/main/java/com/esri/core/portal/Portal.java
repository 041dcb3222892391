package com.esri.core.portal;

import com.esri.core.internal.io.handler.CredentialsHandler;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.OAuthCredentialsFactory;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.PortalFindGroupsTask;
import com.esri.core.internal.tasks.ags.PortalFindItemsTask;
import com.esri.core.internal.tasks.ags.PortalTaskContext;
import com.esri.core.internal.tasks.ags.PortalFetchInfoTask;
import com.esri.core.internal.tasks.ags.PortalFetchVersionTask;
import com.esri.core.internal.tasks.ags.PortalFetchUserTask;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.tasks.oauth.Token;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonParser;

/**
 * Provides access to a portal through its sharing REST API.
 */
public class Portal {

    static final String NOT_CONNECTED_MESSAGE = "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method.";

    /**
     * The returned code is exchanged for an access token. A failure or exception in this callback
     * is passed to the authorized callback's onError by doOAuthUserAuthenticate.
     */
    public interface GetAuthCodeCallback {
        /**
         * The implementation of this method needs to present the authorization URL to the user and
         * return the returned authorization code.
         */
        public String getAuthcode(String authorizationUrl);
    }

    /**
     * The portal base URL, without a trailing slash.
     */
    private final String baseUrl;

    /**
     * The portal sharing base URL.
     */
    private volatile String sharingUrl;
    /**
     * Stays null until a version request succeeds. After that it is cached and fetchVersion makes
     * no further request.
     */
    private String version = null;

    /**
     * The credential used for REST authentication.
     */
    volatile UserCredentials credentials;

    /**
     * The user info for the user associated with the {@link #credentials}.
     */
    private PortalUser currentUser = null;

    /**
     * The portal info, fetched once and cached.
     */
    private PortalInfo portalInfo = null;

    /**
     * Serves two roles: it is the lock that serializes sharing URL discovery, and it records
     * whether discovery had to fall back to the older "/sharing/" endpoint.
     */
    final AtomicBoolean preVersion162 = new AtomicBoolean(false);

    /**
     * Contains the default culture string (language-country), e.g. en-US, de-DE. This is set from
     * java.util.Locale.getDefault().
     */
    public static String DEFAULT_CULTURE;

    static{
        // set default culture / locale
        Locale defaultLocale = Locale.getDefault();
        // Both language and country must be non-blank. For example "de" and "DE" give "de-DE",
        // while a language-only locale such as "en" leaves the culture null.
        if(defaultLocale != null){
            String language = defaultLocale.getLanguage(), country = defaultLocale.getCountry();
            if(language != null && !"".equals(language.trim()) && country != null && !"".equals(country.trim())){
                DEFAULT_CULTURE = language + '-' + country;
            } else{
                DEFAULT_CULTURE = null;
            }
        } else{
            DEFAULT_CULTURE = null;
        }
    }

    /**
     * Constructs an instance with the given {@code portalUrl} and credentials.
     * 
     * @param portalUrl
     *        the base URL of the portal
     * @param credentials
     *          the credentials to perform the queries, may be null.
     */
    public Portal(String portalUrl, UserCredentials credentials) {
        // With no sharing URL given, the endpoint is found on first use by findSharingUrl.
        this(portalUrl,null,credentials);
    }

    /**
     * Constructs an instance with the given {@code portalUrl} for use with Token authentication.
     * @param portalUrl
     *        the base URL of the portal
     * @param sharingURL
     *          the base URL of the portal sharing rest
     * @param credentials
     *          the credentials to perform the queries.
     */
    public Portal(final String portalUrl, String sharingURL, UserCredentials credentials) {
        super();
        // A whitespace-only URL is rejected the same way as null.
        if (portalUrl == null || portalUrl.trim().length() == 0) {
            throw new IllegalArgumentException("Portal URL == null");
        }
        baseUrl = portalUrl.endsWith("/") ? portalUrl.substring(0, portalUrl.length() - 1) : portalUrl;
        this.sharingUrl = sharingURL;
        // This must run after sharingUrl is assigned, so a caller-supplied sharing URL can provide
        // the token service URL.
        applyCredentials(credentials);
    }
    
    
    /**
     * Fetches the contents of arcgismobile.txt from the server.
     * 
     * @return contents of the arcgismobile.txt file, or null on failure
     */
    public InputStream fetchTxtFileContents() {
        // A new client is created on every call. The caller receives the open entity stream and
        // must close it.
        InputStream inputStream = null;
        HttpClient httpClient = new DefaultHttpClient();
        try{
            HttpGet httpget = new HttpGet(baseUrl + "/arcgismobile.txt");
            // Execute the request
            HttpResponse response1;
            response1 = httpClient.execute(httpget);
            if (response1.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                httpClient.getConnectionManager().shutdown();
                return null;
            }
            HttpEntity entity1 = response1.getEntity();
            inputStream = entity1.getContent();
        } catch(Exception e){
            // Any failure, including a response without an entity, yields null rather than an
            // exception.
            httpClient.getConnectionManager().shutdown();
            inputStream = null;
        }

        return inputStream;
    }

    /**
     * Queries the sharing REST API endpoint of the portal with the given parameters and returns a
     * list of {@link PortalItem}s.
     * @param params
     *          {@link PortalQueryParams} object containing the query string and/or parameters.
     * @return ResultSet of {@link PortalItem}s that match the query criteria.
     * @throws EsriSecurityException
     *           on authentication failure.
     * @throws Exception
     *           Generic exception.
     */
    public PortalQueryResultSet<PortalItem> findItems(PortalQueryParams params)
            throws Exception {

        // On the first call, findSharingUrl may make one or two network requests to discover the
        // endpoint.
        PortalTaskContext ctx = new PortalTaskContext(this);
        ctx.setQueryParams(params);
        PortalFindItemsTask parser = new PortalFindItemsTask(ctx, findSharingUrl(), credentials);
        PortalQueryResultSet<PortalItem> resultSet = parser.execute();
        return resultSet;
    }

    /**
     * Queries the sharing REST API endpoint of the portal with the given parameters and returns a
     * list of {@link PortalGroup}s. Pass a PortalQueryParams object specifying the query.
     * 
     * @return ResultSet of PortalGroup objects that match the query.
     * @throws Exception
     *           if there is an exception in the parsing of the response,
     *           if the HTTP request resulted in an error code or if there are
     *           connection issues.
     * @throws EsriSecurityException
     *           on authentication failure.
     * @see Portal
     */
    public PortalQueryResultSet<PortalGroup> findGroups(PortalQueryParams params)
            throws Exception {

        PortalTaskContext ctx = new PortalTaskContext(this);
        ctx.setQueryParams(params);
        PortalFindGroupsTask parser = new PortalFindGroupsTask(ctx, findSharingUrl(), credentials);
        PortalQueryResultSet<PortalGroup> resultSet = parser.execute();
        return resultSet;

    }

    /**
     * Returns the base URL of the portal where queries are made to.
     * 
     * @return the URL.
     */
    public String getUrl() {
        return baseUrl;
    }

    /**
     * Retrieves the sharing endpoint URL for the current portal. If the sharing URL has
     * been set directly using the Portal api, then this URL will be used.
     * 
     * @return String URL to the sharing endpoint
     * @throws EsriSecurityException,Exception
     *           if the HTTP request resulted in an error code or if there are
     *           connection issues.
     */
    public String findSharingUrl() throws EsriSecurityException, Exception {

        // The outer null check avoids taking the lock once the URL is known. fetchVersion checks
        // sharingUrl again under the same lock.
        if (sharingUrl == null) {
            synchronized (preVersion162) {
                try {
                    fetchVersion();
                } catch (Exception e) {
                    throw e;
                }
                if (credentials != null && credentials.getTokenServiceUrl() == null
                        && sharingUrl != null) {
                    // the token service is always reached over https
                    String secureSharingUrl = sharingUrl.replace("http://", "https://");
                    credentials.setTokenServiceUrl(secureSharingUrl + "/generateToken");
                }
            }
        }

        return sharingUrl;
    }

    /**
     * Gets the {@link UserCredentials}, if specified.
     * @return
     *          The {@link UserCredentials} or null if none specified.
     */
    public UserCredentials getCredentials() {
        return (credentials == null) ? null : credentials.getCopy();
    }

    /**
     * Applies the given {@link UserCredentials} to the portal.
     */
    private void applyCredentials(UserCredentials credentials) {
        // With null credentials, requests are sent without authentication.
        if (credentials == null) {
            this.credentials = credentials;
        } else {
            // setTokenServiceUrl is called on the caller's object before getCopy is taken. Without
            // a sharing URL, this step is deferred to findSharingUrl.
            if (credentials.getTokenServiceUrl() == null && sharingUrl != null) {
                String secureSharingUrl = sharingUrl.replace("http://", "https://");
                credentials.setTokenServiceUrl(secureSharingUrl + "/generateToken");
            }
            this.credentials = credentials.getCopy();
        }
    }

    /**
     * Gets the user information for the user associated with the credentials. Returns null if
     * there are no credentials or they carry no user name.
     * @return the user info for the user associated with the credential.
     * @throws Exception
     *           if fetching the user fails; this may be an EsriSecurityException.
     */
    public PortalUser fetchUser() throws Exception {
        // The first user fetched is cached. Later calls return it without a request, even after
        // the credentials have been replaced.
        if (currentUser == null && credentials != null && credentials.getUserName() != null) {
            PortalTaskContext ctx = new PortalTaskContext(this);

            PortalFetchUserTask parser = new PortalFetchUserTask(ctx, findSharingUrl(), credentials);
            currentUser = parser.execute();
        }
        return currentUser;
    }

    /**
     * Gets information about the portal. The result is fetched once and cached.
     * 
     * @return a PortalInfo object describing the portal
     * @throws Exception
     *           if there is an exception in the parsing of the response,
     *           if the HTTP request resulted in an error code or if there are
     *           connection issues.
     * @throws EsriSecurityException
     *           on authentication failure.
     * @see Portal
     */
    public PortalInfo fetchPortalInfo() throws Exception {
        // Cached only on success. A failed fetch leaves the field null, so the next call tries
        // again.
        if (portalInfo == null) {
            PortalTaskContext ctx = new PortalTaskContext(this);

            PortalFetchInfoTask parser = new PortalFetchInfoTask(ctx, findSharingUrl(), credentials);
            portalInfo = parser.execute();
        }
        return portalInfo;
    }

    /**
     * Gets the version of the portal.
     * 
     * @return the portal version
     * @throws EsriSecurityException,Exception
     *           if the HTTP request resulted in an error code or if there are
     *           connection issues.
     */
    public String fetchVersion() throws Exception {
        if (version == null) {
            synchronized (preVersion162) {
                // A sharing URL supplied by the caller is never probed for a fallback, so
                // preVersion162 stays false.
                if (sharingUrl == null) {
                    try {
                        // "/sharing/rest" is tried first. sharingUrl is assigned only after that
                        // request succeeds, so an unverified URL is never published.
                        loadVersion(baseUrl + "/sharing/rest");
                        sharingUrl = baseUrl + "/sharing/rest";
                        preVersion162.set(false);
                    } catch (Exception e) {
                        // A security failure means the endpoint answered but rejected the
                        // credentials, so there is no fallback.
                        if (e instanceof EsriSecurityException) {
                            throw e;
                        }

                        // fall back to the older sharing endpoint
                        loadVersion(baseUrl + "/sharing/");
                        sharingUrl = baseUrl + "/sharing/";
                        preVersion162.set(true);
                    }
                    if (credentials != null && credentials.getTokenServiceUrl() == null) {
                        credentials.setTokenServiceUrl(sharingUrl.replace("http://", "https://") + "/generateToken");
                    }
                } else {
                    loadVersion(sharingUrl);
                }
            }
        }
        return version;
    }

    /**
     * The parameter shadows the baseUrl field and names the endpoint being probed. The version
     * field is set only if the request succeeds.
     */
    private void loadVersion(String baseUrl) throws Exception {
        PortalTaskContext ctx = new PortalTaskContext(this);
        PortalFetchVersionTask parser = new PortalFetchVersionTask(ctx, baseUrl, credentials);
        version = parser.execute();
    }

    /**
     * Makes a sharing REST API request to the given URL, returning the JSON response. This is used
     * for functionality that is not otherwise available through the <b>ArcGIS Runtime SDK for
     * Android</b>.
     * 
     * @param requestURL
     *        the URL to which the REST API request is made.
     * @return the JSON response as a {@link JsonParser}.
     * @throws Exception
     *           if there is an exception in the parsing of the response,
     *           if the HTTP request resulted in an error code or if there are
     *           connection issues.
     * @throws EsriSecurityException
     *           on authentication failure.
     */

    public JsonParser sendRequest(String requestURL) throws EsriSecurityException, Exception {
        // requestURL is used exactly as given; nothing here prepends the sharing URL.
        return JsonRequestHandler.get(requestURL, null,
                CredentialsHandler.forRequest(requestURL, credentials));
    }

    /**
     * Indicates whether the portal version is prior to the release 1.6.2. This will make a call to
     * the server to find which version.
     * 
     * @return true if the portal version is prior to the release 1.6.2.
     */
    public boolean isPreVersion162() {
        // Discovery errors are ignored, so false means either a newer portal or a version that
        // could not be determined.
        try {
            findSharingUrl();
        } catch (Exception e) {}
        return preVersion162.get();
    }

    /**
     * Makes a sharing REST API request to the given URL, returning the JSON response. This is used
     * for functionality that is not otherwise available through the <b>ArcGIS Runtime SDK for
     * Android</b>. This is the same as {@link #sendRequest(String)} but uses a POST method for the
     * request instead of GET.
     * 
     * @param requestURL
     *        the URL to which the REST API request is made.
     * @return the JSON response as a {@link JsonParser}.
     * @throws Exception
     *           if there is an exception in the parsing of the response,
     *           if the HTTP request resulted in an error code or if there are
     *           connection issues.
     * @throws EsriSecurityException
     *           on authentication failure.
     */
    public JsonParser postRequest(String requestURL) throws EsriSecurityException, Exception {
        return JsonRequestHandler.request(requestURL, null, true,
                CredentialsHandler.forRequest(requestURL, credentials));
    }

    @Override
    public String toString() {
        return "Portal [portalUrl=" + baseUrl + ", sharingUrl=" + sharingUrl + ", version="
                + version + ", credentials=" + credentials + ", currentuser=" + currentUser + "]";
    }

    /**
     * Performs OAuth user authentication process for a portal, given a user-provided callback that
     * shows the authorize url and return the authcode. This uses a default redirect_uri
     * "urn:ietf:wg:oauth:2.0:oob", see
     * {@link Portal#doOAuthUserAuthenticate(String, String, String, GetAuthCodeCallback, CallbackListener)}
     * for details.
     */
    public void doOAuthUserAuthenticate(String clientSecret, String clientId,
            GetAuthCodeCallback authcodeCallback, final CallbackListener<Portal> authorizedCallback) {
        // This is the out-of-band redirect URI, for flows where the user copies the code by hand.
        doOAuthUserAuthenticate(clientSecret, clientId, "urn:ietf:wg:oauth:2.0:oob",
                authcodeCallback, authorizedCallback);
    }

    /**
     * Performs OAuth user authentication process for a portal, given a user-provided callback that
     * shows the authorize url and return the authcode.
     * <p>
     * This method generates an authorize url for your client id, calls the user defined callback
     * to obtain the authorization code, and finally exchanges the authorization code for an access
     * token by calling the OAuth server. On success, the portal's credentials are replaced and
     * {@code authorizedCallback} is called with this {@link Portal}. Failures before the token
     * request is submitted go to {@code authorizedCallback.onError}.
     * <p>
     * The user defined callback has one method specified in {@link GetAuthCodeCallback}. It is
     * responsible for letting the user grant consent and returning the authorization code.
     * 
     * @param clientSecret
     *        the secret from the OAuth client application associated with the portal
     * @param clientId
     *        the client ID from the OAuth client application associated with the portal
     * @param redirectUri
     *        the redirect URI from the OAuth client application associated with the portal
     * @param authcodeCallback
     *        A user defined callback to accept the url and return the authcode
     * @param authorizedCallback
     *        Callback invoked upon response from portal
     */
    public void doOAuthUserAuthenticate(String clientSecret, String clientId, String redirectUri,
            GetAuthCodeCallback authcodeCallback, final CallbackListener<Portal> authorizedCallback) {
        // Any exception before the token task is submitted, including one thrown by findSharingUrl
        // or the callback, goes to authorizedCallback.onError, as do errors after submission.
        try {
            String authurl = GetTokenTaskParameters
                    .getAuthorizationUrl(findSharingUrl(), clientId, redirectUri);
            // Runs on the calling thread and blocks until the user supplies the code.
            String authcode = authcodeCallback.getAuthcode(authurl);
            GetTokenTaskParameters tokenParams = new GetTokenTaskParameters(authcode, clientSecret,
                    clientId, redirectUri);
            runOAuthTask(clientSecret, clientId, authorizedCallback, tokenParams);
        } catch (Exception e) {
            authorizedCallback.onError(e);
        }
    }

    /**
     * Performs OAuth application authentication process for a portal.
     * <p>
     * This method calls the OAuth server for authentication. On success, the portal's credentials
     * are replaced and {@code authorizedCallback} is called with this {@link Portal}.
     * 
     * @param clientSecret
     *        the secret from the OAuth client application associated with the portal
     * @param clientId
     *        the client ID from the OAuth client application associated with the portal
     * @param authorizedCallback
     *        Callback invoked upon response from portal
     * @throws Exception
     *         if the sharing URL cannot be determined
     */
    public void doOAuthAppAuthenticate(String clientSecret, String clientId,
            final CallbackListener<Portal> authorizedCallback) throws Exception {

        // A failure to find the sharing URL is thrown synchronously by runOAuthTask. Later
        // failures reach authorizedCallback.onError.
        GetTokenTaskParameters tokenParams = new GetTokenTaskParameters(clientSecret, clientId);
        runOAuthTask(clientSecret, clientId, authorizedCallback, tokenParams);
    }

    /**
     * Performs OAuth device authentication process for a portal.
     * <p>
     * This method calls the OAuth server for authentication. On success, the portal's credentials
     * are replaced and {@code authorizedCallback} is called with this {@link Portal}.
     * 
     * @param clientId
     *        the client ID from the OAuth client application associated with the portal
     * @param authorizedCallback
     *        Callback invoked upon response from portal
     * @throws Exception
     *         if the sharing URL cannot be determined
     */
    public void doOAuthDeviceAuthenticate(String clientId,
            final CallbackListener<Portal> authorizedCallback) throws Exception {

        GetTokenTaskParameters tokenParams = new GetTokenTaskParameters(clientId);
        // The device flow sends no client secret.
        runOAuthTask(null, clientId, authorizedCallback, tokenParams);
    }

    /**
     * Constructs an OAuth token task and submits it for asynchronous execution.
     * 
     * @param clientSecret
     *        the client secret, may be null
     * @param clientId
     *        the client ID
     * @param authorizedCallback
     *        callback notified with this portal or the error
     * @param tokenParams
     *        the token request parameters
     * @throws Exception
     *         if the sharing URL cannot be determined
     */
    private void runOAuthTask(final String clientSecret, final String clientId,
            final CallbackListener<Portal> authorizedCallback, GetTokenTaskParameters tokenParams)
            throws Exception {
        // findSharingUrl runs on the caller's thread before submission. The same https URL is the
        // token endpoint and is stored in the new credentials.
        final String secureSharingUrl = findSharingUrl().replace("http://", "https://");
        // start the task async
        GetTokenTask tokenTask = new GetTokenTask(
                tokenParams, secureSharingUrl, new TaskListener() {

                    @Override
                    public
                            void onError(Throwable error) {
                        authorizedCallback.onError(error);
                    }

                    // Runs on an executor thread, so authorizedCallback is also invoked there and
                    // not on the caller's thread.
                    public
                            void onToken(short statusCode, Token token) {
                        // Replaces the whole credentials reference. Because the field is volatile,
                        // concurrent requests see either the old or the new credentials. A cached
                        // currentUser is kept.
                        Portal.this.credentials = OAuthCredentialsFactory.create(secureSharingUrl, clientSecret, clientId, token);
                        // call callback
                        authorizedCallback.onCallback(Portal.this);
                    }

                    @Override
                    public
                            void onCompletion(short statusCode, Object t) {
                        // The cast assumes the task completes with a Token.
                        onToken(statusCode, (Token) t);
                    }
                });
        // submit task
        TaskExecutors.executor.submit(tokenTask);

    }
}
