/*
 * Shared plumbing for the JSON service requests. One static Apache HttpClient, built at class
 * load, carries the requests and answers HTTP authentication from a host-keyed account map that
 * setCredentialProvider fills. Requests are built from parameter maps, with populateRequestParams
 * reporting whether the encoded length still fits a GET, and each carries a Referer taken from the
 * credentials or the default. Tokens are generated from a credential's user name and password,
 * cached per service URL and account with an expiry, and renewed once when a service answers 498
 * or 499. Failures are mapped by code to EsriSecurityException or EsriServiceException.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Base of the HTTP handlers: the shared client, request building, tokens and the mapping of
 * service errors to exceptions.
 */
public class HttpHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Longer requests go as POST. */
	static final int MAX_GET_LENGTH = 2000;

	/** Referer sent when the credentials name none. */
	public static String _referer = "http://localhost/";

	/** HTTP (Basic/NTLM) accounts by host, registered through setCredentialProvider. */
	private static final Map<String, Credentials> accounts = new ConcurrentHashMap<String, Credentials>();

	/** Generated tokens by service URL and account: {token, expiry in ms}. */
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();

	/**
	 * Answers the client's authentication challenges from the accounts map using the host alone,
	 * so one account serves every port, realm and scheme of that host. String.valueOf turns a null
	 * host into the key "null" instead of failing.
	 */
	private static final CredentialsProvider credentialsProvider = new CredentialsProvider() {
		public void setCredentials(AuthScope scope, Credentials credentials) {
			// A null account is ignored here; setCredentialProvider clears an entry by removing it
			// from the map directly.
			if (credentials != null)
				accounts.put(String.valueOf(scope.getHost()).toLowerCase(), credentials);
		}

		public Credentials getCredentials(AuthScope scope) {
			return accounts.get(String.valueOf(scope.getHost()).toLowerCase());
		}

		public void clear() {
			accounts.clear();
		}
	};

	/**
	 * Built with no SSL context, so TLS takes the branch that reloads the trust store for each
	 * connection.
	 */
	public static HttpClient _httpclient = createClient(null);

	/**
	 * The interceptor runs first on each request and reads RequestSettings at that moment, so a
	 * User-Agent set after the client was built still applies, and none is set while it is null.
	 * useSystemProperties makes the builder take proxy and similar settings from the JVM's system
	 * properties.
	 */
	static HttpClient createClient(SSLContext sslContext) {
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties()
				.setDefaultCredentialsProvider(credentialsProvider).addInterceptorFirst(new HttpRequestInterceptor() {
					public void process(HttpRequest request, HttpContext context) {
						if (RequestSettings.getUserAgent() != null)
							request.setHeader("User-Agent", RequestSettings.getUserAgent());
					}
				});
		if (sslContext != null)
			builder.setSSLContext(sslContext);
		else // the JVM's trust store (javax.net.ssl.trustStore) as it stands when a connection opens
			builder.setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContexts.createDefault()) {
				@Override
				public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
					String store = System.getProperty("javax.net.ssl.trustStore");
					String password = System.getProperty("javax.net.ssl.trustStorePassword");
					try {
						// With no trust store property the platform default context is used; a
						// missing password loads the store without one.
						SSLContext tls = store == null ? SSLContexts.createDefault() : SSLContexts.custom()
								.loadTrustMaterial(new File(store), password == null ? null : password.toCharArray()).build();
						return new SSLConnectionSocketFactory(tls).createLayeredSocket(socket, target, port, context);
					} catch (GeneralSecurityException e) {
						// Wrapping in SSLException lets generateAndCacheToken and
						// transformException report it as an untrusted server certificate.
						throw new SSLException(e);
					}
				}
			});
		return builder.build();
	}

	/**
	 * Uses whichever client _httpclient holds at call time and returns the response with its body
	 * unread.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return _httpclient.execute(request);
	}

	/** Registers the account of the credentials for HTTP authentication on the URL's host; null clears it. */
	public static void setCredentialProvider(String url, UserCredentials credentials) {
		String host;
		try {
			// An unparsable URL, or one with no host such as a relative path, is skipped without
			// error.
			host = new URI(url.trim()).getHost();
		} catch (Exception e) {
			return;
		}
		if (host == null)
			return;
		// A missing user name or password removes the host's account, so that host no longer gets
		// HTTP authentication.
		if (credentials == null || credentials.getUserName() == null || credentials.getPassword() == null) {
			accounts.remove(host.toLowerCase());
		} else if (credentials.getDomain() != null && credentials.getDomain().length() > 0) {
			credentialsProvider.setCredentials(new AuthScope(host, AuthScope.ANY_PORT), new NTCredentials(
					credentials.getUserName(), credentials.getPassword(), null, credentials.getDomain()));
		} else {
			credentialsProvider.setCredentials(new AuthScope(host, AuthScope.ANY_PORT),
					new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));
		}
	}

	public static String changeToHttpsIfNeeded(String url, ServiceCredentials credentials) {
		return credentials == null ? url : credentials.changeToHTTPSIfNeeded(url);
	}

	/**
	 * The credentials' own referer wins; otherwise the static _referer, which
	 * generateAndCacheToken also sends as the token's referer.
	 */
	public static String getReferer(ServiceCredentials credentials) {
		if (credentials != null && credentials.userCredentials.getReferer() != null)
			return credentials.userCredentials.getReferer();
		return _referer;
	}

	/**
	 * The token to send: one generated from the account while it is valid, else the one set on
	 * the credentials, else a new one once the service is known to use tokens (a token service
	 * URL is set or was found).
	 */
	public static String getToken(ServiceCredentials credentials) throws EsriSecurityException {
		if (credentials == null)
			return null;
		// The cache is consulted only for credentials with an account, since tokenKey reads the
		// user name and password.
		String[] token = tokenSupported(credentials) ? tokens.get(tokenKey(credentials)) : null;
		// token[1] holds an absolute time in epoch milliseconds; an expired entry falls through to
		// the steps below.
		if (token != null && Long.parseLong(token[1]) > System.currentTimeMillis())
			return token[0];
		// A token set directly on the user credentials is returned as it is, with no expiry check.
		if (credentials.userCredentials.getToken() != null)
			return credentials.userCredentials.getToken();
		// Even with an account, nothing is generated here until a token service URL is known.
		// generateAndCacheToken records the URL it uses, so later renewals through this path
		// become possible.
		if (credentials.getTokenServiceUrl() == null || !tokenSupported(credentials))
			return null;
		return generateAndCacheToken(credentials);
	}

	/** True when the credentials hold an account from which a token can be generated. */
	public static boolean tokenSupported(ServiceCredentials credentials) {
		return credentials != null && credentials.userCredentials.getUserName() != null
				&& credentials.userCredentials.getPassword() != null;
	}

	/**
	 * Joining URL, user name and password means changing any one of them misses the cache and
	 * leads to a new token.
	 */
	private static String tokenKey(ServiceCredentials credentials) {
		return credentials.serviceURL + "|" + credentials.userCredentials.getUserName() + "|"
				+ credentials.userCredentials.getPassword();
	}

	/**
	 * Generates a token for the credentials' account: the token service URL comes from the
	 * credentials, else from the server's rest/info (authInfo.tokenServicesUrl), else it is the
	 * server's tokens/generateToken.
	 */
	public static String generateAndCacheToken(ServiceCredentials credentials) throws EsriSecurityException {
		String url = credentials.serviceURL;
		String tokenServiceUrl = credentials.getTokenServiceUrl();
		try {
			int rest = url.indexOf("/rest/", url.indexOf("//") + 2) + 1;
			if (tokenServiceUrl == null && rest > 0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("f", "json");
				try {
					// A GET sent with the same referer. A failed request, or a response without
					// authInfo.tokenServicesUrl, leaves the URL null.
					tokenServiceUrl = readField(request(url.substring(0, rest + 5) + "info", params, credentials, false),
							"authInfo", "tokenServicesUrl");
				} catch (Exception e) {
					// no info operation: the default token service below
				}
				if (tokenServiceUrl == null)
					tokenServiceUrl = url.substring(0, rest) + "tokens/generateToken";
			}
			if (tokenServiceUrl == null)
				throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND);
			// Example: ".../sharing/rest/generateToken" is kept as it is, while ".../tokens"
			// becomes ".../tokens/generateToken".
			if (!tokenServiceUrl.endsWith("generateToken"))
				tokenServiceUrl += (tokenServiceUrl.endsWith("/") ? "" : "/") + "generateToken";
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", credentials.userCredentials.getUserName());
			params.put("password", credentials.userCredentials.getPassword());
			params.put("client", "referer");
			params.put("referer", getReferer(credentials));
			params.put("f", "json");
			// Sent as POST, so the user name and password travel in the body and not in the URL.
			String resp = request(tokenServiceUrl, params, credentials, true);
			String error = readField(resp, "error", "message");
			String token = readField(resp, "token", null);
			// A JSON error, or a response with no token field, fails; the message carries the
			// server's error text or else the raw response.
			if (error != null || token == null)
				throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
						"Error while generating a token from " + tokenServiceUrl + ": " + (error != null ? error : resp));
			String expires = readField(resp, "expires", null);
			// expires is stored as the server gave it. Without it the token is taken as valid for
			// one hour, now plus 3,600,000 ms.
			tokens.put(tokenKey(credentials), new String[] { token,
					expires != null ? expires : String.valueOf(System.currentTimeMillis() + 60 * 60 * 1000L) });
			// Recording the URL lets later renewals skip discovery and passes the check in
			// getToken.
			credentials.setTokenServiceUrl(tokenServiceUrl);
			return token;
		} catch (EsriSecurityException e) {
			// Rethrown unchanged so the specific codes set above are not re-wrapped as
			// AUTHENTICATION_FAILED by the catch-all below.
			throw e;
		} catch (HttpResponseException e) {
			// A 404 means no token service answers at that URL; any other HTTP status counts as
			// failed authentication.
			if (e.getStatusCode() == 404)
				throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,
						"Could not find a token service running on " + tokenServiceUrl);
			throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
					"Error while generating a token from " + tokenServiceUrl, e);
		} catch (SSLException e) {
			throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
					"Untrusted server certificate from " + tokenServiceUrl, e);
		} catch (Exception e) {
			throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
					"Error while generating a token", e);
		}
	}

	/**
	 * BasicResponseHandler reads the whole body and throws HttpResponseException for a status of
	 * 300 or more, which generateAndCacheToken maps by status code.
	 */
	private static String request(String url, Map<String, String> params, ServiceCredentials credentials,
			boolean post) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		populateRequestParams(url, params, nvps);
		HttpUriRequest req = post ? createHttpPost(url, nvps, getReferer(credentials))
				: createHttpGet(url, nvps, getReferer(credentials));
		return _httpclient.execute(req, new BasicResponseHandler());
	}

	/** The text of a top-level field, or of a field of a top-level object; null when absent. */
	private static String readField(String json, String field, String subField) throws IOException {
		// Scans only the top level, stepping over other values with skipChildren. An object value
		// matches only when subField is given, and a scalar only when it is not. Example:
		// readField(resp, "error", "message") on {"error":{"code":498,"message":"Invalid token"}}
		// returns "Invalid token".
		JsonParser parser = JsonHandler.fact.createJsonParser(json);
		if (parser.nextToken() != JsonToken.START_OBJECT)
			return null;
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			JsonToken value = parser.nextToken();
			if (name.equals(field) && subField == null && value != JsonToken.START_OBJECT)
				return parser.getText();
			// Stops at the first matching object, so a missing subfield gives null without looking
			// at later fields.
			if (name.equals(field) && subField != null && value == JsonToken.START_OBJECT) {
				while (parser.nextToken() == JsonToken.FIELD_NAME) {
					String sub = parser.getCurrentName();
					parser.nextToken();
					if (sub.equals(subField))
						return parser.getText();
					parser.skipChildren();
				}
				return null;
			}
			parser.skipChildren();
		}
		return null;
	}

	public static boolean populateRequestParams(String url, Map<String, String> params, List<NameValuePair> nvps) {
		return populateRequestParams(url, params, nvps, false);
	}

	/**
	 * Adds the parameters to the list; true when the request fits in a GET (or GET is forced).
	 */
	public static boolean populateRequestParams(String url, Map<String, String> params, List<NameValuePair> nvps,
			boolean useGET) {
		// The length approximates the query: each kept pair adds key, value and 2 for '=' and '&',
		// counted before URL encoding. Example: a URL of 1,990 characters plus f=json (1+4+2)
		// gives 1,997, which fits; three more characters reach 2,000, which does not. A pair with
		// a null key or value is dropped.
		int length = url == null ? 0 : url.length();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					length += entry.getKey().length() + entry.getValue().length() + 2;
				}
			}
		}
		return useGET || length < MAX_GET_LENGTH;
	}

	public static HttpUriRequest createHttpGet(String url, List<NameValuePair> nvps, String referer) {
		// Pairs are UTF-8 form-encoded and joined with '&' when the URL already has a query.
		String query = nvps == null ? "" : URLEncodedUtils.format(nvps, StandardCharsets.UTF_8);
		if (query.length() > 0)
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		// sanitizeUrl runs after the query is appended, but the encoded query holds no spaces or
		// braces, so only the base URL is changed.
		HttpGet get = new HttpGet(sanitizeUrl(url));
		if (referer != null)
			get.addHeader("Referer", referer);
		return get;
	}

	public static HttpUriRequest createHttpPost(String url, List<NameValuePair> nvps, String referer) {
		HttpPost post = new HttpPost(sanitizeUrl(url));
		if (nvps != null)
			post.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		if (referer != null)
			post.addHeader("Referer", referer);
		return post;
	}

	/**
	 * Only spaces and curly braces are escaped, since the String constructors of HttpGet and
	 * HttpPost reject them as illegal URI characters; already-encoded text is left as it is.
	 */
	public static String sanitizeUrl(String url) {
		return url == null ? null : url.trim().replace(" ", "%20").replace("{", "%7B").replace("}", "%7D");
	}

	public static void validateHttpResponseStatus(HttpResponse response) throws HttpResponseException {
		int status = response.getStatusLine().getStatusCode();
		// Any status of 300 or more throws. The body is consumed first so that the connection can
		// be released for reuse.
		if (status >= 300) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
	}

	/**
	 * Reads an error response ({"error":{"code":..,"message":..}}). Returns true when the request
	 * should be sent again with a new token (an invalid or missing token on the first attempt, with
	 * an account to generate one from); throws the error as an EsriServiceException otherwise.
	 * Returns false when the response is no error.
	 */
	public static boolean checkJsonErrorResponseAndRetryRequest(String response, String url, int attempt,
			ServiceCredentials credentials) throws EsriSecurityException {
		EsriServiceException error = null;
		try {
			JsonParser parser = JsonHandler.fact.createJsonParser(response);
			// Counts only a response whose first field is "error" holding an object; an error
			// field in a later position, or one with a scalar value, reads as success.
			if (parser.nextToken() == JsonToken.START_OBJECT && parser.nextToken() == JsonToken.FIELD_NAME
					&& "error".equals(parser.getCurrentName()) && parser.nextToken() == JsonToken.START_OBJECT)
				error = EsriServiceException.fromJson(parser);
		} catch (Exception e) {
			return false; // not JSON
		}
		if (error == null)
			return false;
		// attempt below 2 allows exactly one retry when callers start at 1. The cached token is
		// dropped and a new one is generated, so the repeated request picks it up through
		// getToken.
		if ((error.getCode() == 498 || error.getCode() == 499) && attempt < 2 && tokenSupported(credentials)) {
			tokens.remove(tokenKey(credentials));
			generateAndCacheToken(credentials);
			return true;
		}
		throw error;
	}

	/** Maps a failed request to the exception the callers expect. */
	public static Exception transformException(Exception e, String url) {
		// SSL errors are checked first, then the code. Example: an HttpResponseException with 403
		// becomes AUTHENTICATION_FAILED with the token message, one with 500 becomes an
		// EsriServiceException with the reason phrase, and any other exception keeps code 0 and is
		// returned unchanged.
		int code = 0;
		if (e instanceof EsriServiceException)
			code = ((EsriServiceException) e).getCode();
		else if (e instanceof HttpResponseException)
			code = ((HttpResponseException) e).getStatusCode();
		else if (e instanceof SSLException)
			return new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
					"Untrusted server certificate from " + url, e);
		if (code == 401)
			return new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
					EsriSecurityException.HTTP_AUTHENTICATION_FAIL_MESSAGE + ": " + url, e);
		if (code == 498)
			return new EsriSecurityException(EsriSecurityException.TOKEN_INVALID,
					EsriSecurityException.getMSG(EsriSecurityException.TOKEN_INVALID) + ": " + url, e);
		if (code == 499 || code == 403)
			return new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
					EsriSecurityException.TOKEN_AUTHENTICATION_FAIL_MESSAGE + ": " + url, e);
		if (e instanceof HttpResponseException)
			return new EsriServiceException(code, ((HttpResponseException) e).getReasonPhrase());
		return e;
	}

	/** GET of a JSON resource; the parser stands on its first token. */
	public static JsonParser executeJsonRequest(String url, Map<String, String> params) throws Exception {
		return JsonHandler.request(url, params);
	}
}
