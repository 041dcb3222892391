/*
 * Fetches resources as bytes or as a stream through the request helpers inherited from
 * ByteArrayHandler, and most methods only forward to another. The four-argument fetchBytes builds
 * the GET itself and adds any token to the parameters. That lets a ResponseListener look at the
 * response before its content is read and stop the content from being read.
 */
package com.esri.core.internal.io.handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Fetches a resource (an image, a tile, item data) as bytes or as a stream.
 */
public class ResourceFetcher extends ByteArrayHandler {

	private static final long serialVersionUID = 1L;

	public static byte[] fetch(String url, Map<String, String> params) throws Exception {
		return request(url, params, null);
	}

	public static byte[] fetch(String url, Map<String, String> params, ServiceCredentials credentials,
			ResponseListener listener) throws Exception {
		return fetchBytes(url, params, credentials, listener);
	}

	public static byte[] fetchBytes(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return request(url, params, credentials);
	}

	/**
	 * A GET whose response the listener sees first: null when the listener finds no data in it.
	 */
	public static byte[] fetchBytes(String url, Map<String, String> params, ServiceCredentials credentials,
			ResponseListener listener) throws Exception {
		// With no listener, the call is the same as the three-argument fetchBytes.
		if (listener == null)
			return request(url, params, credentials);
		url = changeToHttpsIfNeeded(url, credentials);
		String token = getToken(credentials);
		if (token != null) {
			// Copies the parameters before adding the token, so the caller's map is left
			// unchanged; null parameters become a new map.
			params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
			params.put("token", token);
		}
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		populateRequestParams(url, params, nvps, true);
		HttpUriRequest req = createHttpGet(url, nvps, getReferer(credentials));
		try {
			HttpResponse response = execute(req);
			validateHttpResponseStatus(response);
			// When the listener returns true, the content is consumed and discarded so the
			// connection is freed, and the caller gets null instead of bytes.
			if (listener.onResponseInterception(response)) {
				EntityUtils.consumeQuietly(response.getEntity());
				return null;
			}
			return EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			// Any failure, including a rejected status, aborts the request before the exception is
			// rethrown as transformException builds it from the cause and the URL.
			req.abort();
			throw transformException(e, url);
		}
	}

	public static InputStream fetchStream(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return requestInputStream(url, params, credentials).getContent();
	}

	public static InputStream openStream(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return fetchStream(url, params, credentials);
	}
}
