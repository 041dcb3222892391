package com.esri.core.internal.io.handler;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * JSON requests under the names that callers use; each returns a parser on the response's first
 * token.
 */
public class JsonRequestHandler extends JsonHandler {

	private static final long serialVersionUID = 1L;

	public static JsonParser fetchJson(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return request(url, params, credentials);
	}

	public static JsonParser execute(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return request(url, params, credentials);
	}

	public static JsonParser execute(String url, Map<String, String> params, boolean post,
			ServiceCredentials credentials) throws Exception {
		return request(url, params, post, credentials);
	}

	public static JsonParser request(String url, Map<String, String> params, boolean post,
			ServiceCredentials credentials) throws Exception {
		return post ? post(url, params, credentials) : request(url, params, credentials);
	}

	public static JsonParser get(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return request(url, params, credentials);
	}

	public static JsonParser requestJson(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return request(url, params, credentials);
	}

	public static JsonParser getJsonParser(String url, Map<String, String> params) throws Exception {
		return request(url, params);
	}

	public static JsonParser getJsonParser(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return request(url, params, credentials);
	}

	public static JsonParser requestParser(String url, Map<String, String> params) throws Exception {
		return request(url, params);
	}

	/** A POST; forceGET as JsonHandler.post takes it. */
	public static JsonParser sendJsonRequest(String url, Map<String, String> params, boolean forceGET,
			ServiceCredentials credentials) throws Exception {
		return post(url, params, credentials, forceGET, false);
	}
}
