package com.esri.core.portal;

import com.esri.core.extensions.Activator;
import com.esri.core.internal.action.TaskExecutor;
import com.esri.core.internal.action.ags.PortalFetchInfo;
import com.esri.core.internal.action.ags.PortalFetchRootProperties;
import com.esri.core.internal.action.ags.PortalFetchUser;
import com.esri.core.internal.action.ags.PortalFindGroups;
import com.esri.core.internal.action.ags.PortalFindItems;
import com.esri.core.internal.action.ags.PortalParameters;
import com.esri.core.internal.io.handler.HttpHandler;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import org.codehaus.jackson.JsonParser;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Client for one portal. It resolves the sharing REST root, records whether the portal is
 * pre-1.6.2, and caches the user, portal info and version once fetched.
 */
public class Portal {

  static final String NO_SUCCESSFUL_CONNECT = "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method.";

  // The Portal URL
  private final String portalUrl;

  // Generated from the Portal URL
  private volatile String sharingURL;

  // The Portal version
  private String version = null;

  // User credentials
  volatile UserCredentials credentials;

  // Current user information
  private PortalUser currentuser = null;

  // Portal information
  private PortalInfo info = null;

  // Remember when this is a pre-1.6.2 portal
  final AtomicBoolean pre162 = new AtomicBoolean(false);

  // The general culture to use
  public static String DEFAULT_CULTURE;
  static {
    // Builds "language-country", e.g. "en-US" for Locale.US, or null if either part is empty.
    Locale locale = Locale.getDefault();
    String language = null;
    String country = null;
    if (locale != null) {
      language = locale.getLanguage();
      country = locale.getCountry();
      if (language != null && !"".equals(language.trim()) && country != null &&
          !"".equals(country.trim())) {
        DEFAULT_CULTURE =  (language + '-' + country);  
      } else
        DEFAULT_CULTURE = null;
    }  else 
      DEFAULT_CULTURE = null;
  }

  /**
   * Creates a portal instance using a portal URL.
   * 
   * Example portal URL: http://www.arcgis.com
   * 
   * @param url
   *          Portal URL, must not be null nor empty
   */
  public Portal(String url, UserCredentials credentials) {
    this(url, null, credentials);
  }

  /**
   * Creates a portal instance with a sharing REST API URL.
   * 
   * Example: https://www.arcgis.com/sharing/rest
   * 
   * @param url
   *          Portal URL, must not be null nor empty
   * @param sharingUrl
   *          The optional Sharing REST API URL
   */
  public Portal(String url, String sharingUrl, UserCredentials credentials) {
    if (url == null || url.trim().length() == 0)
      throw new IllegalArgumentException("Portal URL == null");
    if (url.endsWith("/"))
      portalUrl = url.substring(0, url.length() - 1);
    else
      portalUrl = url;
    // Must be assigned before setCredentials so a supplied sharing URL can seed the token service
    // URL.
    sharingURL = sharingUrl;
    setCredentials(credentials);
  }

  /**
   * Retrieve the contents of arcgismobile.txt from the portal URL. The call
   * will return null if there is no arcgismobile.txt to retrieve.
   * 
   * @return an InputStream Must be closed by the
   *         caller. Null if no arcgismobile.txt was retrieved.
   */
  public InputStream fetchTxtFileContents() {
    InputStream content = null;
    try {
      // Any exception yields null. A non-null stream belongs to the caller, who must close it.
      HttpResponse response = HttpHandler.execute(new HttpGet(portalUrl + "/arcgismobile.txt"));
      content = response.getEntity().getContent();
    } catch (Exception e) {
      // do nothing
    }
    return content;
  }

  /**
   * Find the PortalItems that satisfy the provided query parameters.
   * 
   * @param params
   *          The query parameters describing what to search for.
   * @param portalListener
   *          The PortalListener to which callbacks will be sent.
   * @deprecated use {@link #findItems(PortalQueryParams)} instead
   * 
   * Synchronous calls should always be done in a background thread.
   */
  @Deprecated
  public void findItems(PortalQueryParams params, final PortalListener<PortalQueryResultSet<PortalItem>> portalListener) {

    PortalParameters portalParameters = new PortalParameters(this);
    portalParameters.setQueryParams(params);

    try {
      PortalFindItems task = new PortalFindItems(portalParameters,
          findSharingUrl(), credentials,
          new TaskListener<PortalQueryResultSet<PortalItem>>() {

            @Override
            public void onError(Throwable th) {
              portalListener.onError(th);
            }

            @Override
            public void onCompletion(short status,
                PortalQueryResultSet<PortalItem> result) {
              // Only status 1 forwards the result; any other status produces no callback.
              if (status == TaskListener.ON_OK)
                portalListener.onCallback(result);
            }
          });

      // Only the task runs asynchronously. findSharingUrl above may already have made a blocking
      // network call on the caller's thread.
      TaskExecutor.service.submit(task);

    }  catch (EsriSecurityException th) {
      // Security failures while resolving the sharing URL go to the listener instead of being
      // thrown.
      portalListener.onError(th);
    }      
  }

  /**
   * Find the PortalItems that satisfy the provided query parameters.
   * 
   * @param queryParams
   *          The query parameters describing what to search for.
   * 
   * @return The PortalQueryResultSet<PortalItem> matching queryParams
   * 
   * @throws Exception
   * 
   */
  public PortalQueryResultSet<PortalItem> findItems(PortalQueryParams queryParams) throws Exception {

    PortalParameters portalParameters = new PortalParameters(this);
    portalParameters.setQueryParams(queryParams);

    PortalFindItems task = new PortalFindItems(portalParameters,
        findSharingUrl(), credentials);

    return task.execute();
  }

  /**
   * Find the PortalGroups that satisfy the provided query parameters.
   * 
   * @param params
   *          The query parameters describing what to search for.
   * @param portalListener
   *          The PortalListener to which callbacks will be sent.
   * @deprecated use {@link #findGroups(PortalQueryParams)} instead
   * 
   * Synchronous calls should always be done in a background thread.
   */
  @Deprecated
  public void findGroups(PortalQueryParams params, final PortalListener<PortalQueryResultSet<PortalGroup>> portalListener) {

    PortalParameters portalParameters = new PortalParameters(this);
    portalParameters.setQueryParams(params);

    try {
      PortalFindGroups task = new PortalFindGroups(
          portalParameters, findSharingUrl(), credentials,
          new TaskListener<PortalQueryResultSet<PortalGroup>>() {

            @Override
            public void onError(Throwable th) {
              portalListener.onError(th);
            }

            @Override
            public void onCompletion(short status,
                PortalQueryResultSet<PortalGroup> result) {
              if (status == TaskListener.ON_OK)
                portalListener.onCallback(result);
            }
          });

      TaskExecutor.service.submit(task);

    } catch (EsriSecurityException th) {
      portalListener.onError(th);
    }

  }

  /**
   * Find the PortalGroups that satisfy the provided query parameters.
   * 
   * @param queryParams
   *          The query parameters describing what to search for.
   * @return The PortalQueryResultSet<PortalGroup> matching queryParams.
   * 
   * @throws Exception
   * 
   */
  public PortalQueryResultSet<PortalGroup> findGroups(PortalQueryParams queryParams) throws Exception {

    PortalParameters portalParameters = new PortalParameters(this);
    portalParameters.setQueryParams(queryParams);

    PortalFindGroups task = new PortalFindGroups(portalParameters, findSharingUrl(), credentials);

    return task.execute();
  }

  /**
   * The URL of the Portal.
   * 
   * @return The Portal URL.
   */
  public String getUrl() {
    return portalUrl;
  }


  /**
   * The sharing URL that is used for requests on behalf of the current named
   * user or for public access if there is no such user.
   * 
   * If no sharing URL was given in the constructor, the server is checked to
   * find it, a more expensive operation.
   * 
   * @return The sharing URL
   * @throws EsriSecurityException 
   */
  public String findSharingUrl() throws EsriSecurityException { 
    // sharingURL is volatile, so threads that see it set skip the lock. pre162 doubles as the lock
    // for resolving sharingURL and version.
    if (sharingURL == null) {
      synchronized (pre162) {
        // After one trip to find the sharingURL
        // and the rootInfo, we are satisfied

        // 1.6.2 added one more location for these classes
        try {
          // does it work to get the version?
          fetchVersion(portalUrl + "/sharing/rest");

          // yes so this is a 1.6.2 and up portal
          sharingURL = portalUrl + "/sharing/rest";
          pre162.set(false);
        } catch (Exception e) {
          // A security error propagates and leaves sharingURL null, so the next call probes again.
          // Any other error marks the portal pre-1.6.2 and falls back to "/sharing".
          if (e instanceof EsriSecurityException)
            throw (EsriSecurityException) e;
          // we got an exception do we're pre-1.6.2
          sharingURL = portalUrl + "/sharing";
          pre162.set(true);
        }

        // Now that we have the sharing root, we can use its value similar to
        // the tokenServiceURL mechanism
        if (credentials != null && credentials.getTokenServiceUrl() == null && sharingURL != null) {
          String httpsSharingUrl = sharingURL.replace("http://", "https://");
          credentials.setTokenServiceUrl(httpsSharingUrl + "/generateToken");
        }
      }
    }
    return sharingURL;
  }

  public UserCredentials getCredentials() {
    return credentials;
  }

  /**
   * Mutates the given credentials. During construction sharingURL is only the constructor
   * argument; if that is null, the token service URL is derived later in findSharingUrl.
   */
  private void setCredentials(UserCredentials creds) {
    if (creds == null) {
      credentials = creds;
    } else {
      if (creds.getTokenServiceUrl() == null && sharingURL != null) {
        // Start by deriving a value
        String httpsSharingUrl = sharingURL.replace("http://", "https://");

        creds.setTokenServiceUrl(httpsSharingUrl + "/generateToken");
      }

      credentials = creds;
    } 
  }


  /**
   * Retrieves the current PortalUser as determined by credentials.
   * 
   * The PortalUser class contains
   * effectively static information about the user. If the credentials are set
   * after a PortalUser is retrieved, the internal cached PortalUser object is
   * not be re-fetched. Instead, it must be re-instantiated by calling this
   * method after updating the credentials.
   * 
   * 
   * @return The PortalUser
   * @throws Exception
   * 
   */
  public PortalUser fetchUser() throws Exception {
    // Fetched only when a user name is present, so anonymous access returns null. Once cached,
    // later credential changes do not trigger a re-fetch.
    if (currentuser == null && credentials != null && credentials.getUserName() != null) {
      PortalParameters portalParameters = new PortalParameters(this);

      PortalFetchUser task = new PortalFetchUser(portalParameters, findSharingUrl(), credentials);
      
      currentuser = task.execute();
      
      if ( currentuser != null ) {
          Activator.getDefault().log.info (currentuser.username  + " (" + currentuser.fullName +") signed in to ArcGIS Online");        
      }      
    }

    return currentuser;
  }

  /**
   * Fetch the Portal information, if not already fetched. The information
   * includes custom URLs, capabilities and other properties.
   * 
   * @return PortalInfo The Portal information
   * @throws Exception
   * 
   */
  public PortalInfo fetchPortalInfo() throws Exception {
    // Cached only after a fetch returns. A thrown failure leaves info null, so the next call
    // retries.
    if (info == null) {

      PortalParameters portalParameters = new PortalParameters(this);

      PortalFetchInfo task = new PortalFetchInfo(portalParameters,
          findSharingUrl(), credentials); 

      info = task.execute();
    }

    return info;
  }

  /**
   * Fetch the version of the sharing API.
   * 
   * @return The sharing API version of the portal.
   * @throws Exception
   * 
   */
  public String fetchVersion() throws Exception {
    // version is set as a side effect of the private overload, so a probe made in findSharingUrl
    // also fills this cache.
    if (version == null)
      synchronized (pre162) {
        if (sharingURL == null) {
          // After one trip to find the sharingURL above, we are satisfied
          try {
            // does it work to get the version?
            fetchVersion(portalUrl + "/sharing/rest");

            // yes so this is a 1.6.2 and up portal
            sharingURL = portalUrl + "/sharing/rest";
            pre162.set(false);
          } catch (Exception e) {
            if (e instanceof EsriSecurityException)
              throw e;
            // yup we got an exception do we're pre-1.6.2
            String fallbackUrl = portalUrl + "/sharing";
            // Fallback probe. A failure here propagates to the caller.
            fetchVersion(fallbackUrl);
            pre162.set(true);
            sharingURL = fallbackUrl;
          }
          if (credentials != null && credentials.getTokenServiceUrl() == null && sharingURL != null) {
            String httpsSharingUrl = sharingURL.replace("http://", "https://");
            credentials.setTokenServiceUrl(httpsSharingUrl + "/generateToken");
          }
        } else {
          fetchVersion(sharingURL);
        }
      }
    return version;
  }

  /**
   * Stores the result in the version field rather than returning it.
   */
  private void fetchVersion(String url) throws Exception {

    PortalParameters portalParameters = new PortalParameters(this);

    PortalFetchRootProperties task = new PortalFetchRootProperties(
        portalParameters, url, credentials);

    version = task.execute();
  }

  /**
   * Direct request to Portal using JSON.
   * 
   * Returns a JsonParser over the Portal's response.
   * @throws Exception 
   */
  public JsonParser sendRequest(String resource) throws EsriSecurityException, Exception {
    // ServiceCredentials pairs the credentials with this resource URL.
    return JsonHandler.request(resource, null, ServiceCredentials.getInstance(resource, credentials));
  }


  /**
   * Test if this Portal is older than 1.6.2.
   * @throws EsriSecurityException 
   */
  public boolean isPreVersion162() throws EsriSecurityException {
    // Forces the probe to run, because pre162 has meaning only after it.
    findSharingUrl();
    return pre162.get();
  }


  public JsonParser postRequest(String resource) throws EsriSecurityException, Exception {
    return JsonHandler.post(resource, null, ServiceCredentials.getInstance(resource, credentials));
  }
  
  @Override
  public String toString() {
    return "Portal [portalUrl=" + portalUrl + ", sharingUrl=" + sharingURL + ", version=" + version + ", credentials=" +
        credentials + ", currentuser=" + currentuser + ", info=" + info + "]";
  }
}
