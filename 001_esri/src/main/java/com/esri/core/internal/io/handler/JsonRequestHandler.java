/*
 * Entry points over JsonHandler for the JSON service calls, plus a multipart upload. Most methods
 * only forward to request (a GET) or post, with a boolean choosing between them where one is
 * given. postMultipart builds its own form with the part's parameters and the token, sends it, and
 * on a token error resets the part's stream and calls itself once more with the next attempt
 * number.
 */
package com.esri.core.internal.io.handler;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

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
		// True sends through post with its default arguments; false goes through request.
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

	/** A multipart POST of one part, with the part's parameters as form fields. */
	public static JsonParser postMultipart(String url, MultipartPart part, int attempt, ServiceCredentials credentials)
			throws Exception {
		// The URL is changed to HTTPS before anything else, and the retry below receives the
		// changed URL.
		url = changeToHttpsIfNeeded(url, credentials);
		// The part's parameters are added after validate, so they replace same-named entries; the
		// token is added last and replaces any token among the part's parameters.
		Map<String, String> params = validate(new HashMap<String, String>());
		if (part.params != null)
			params.putAll(part.params);
		String token = getToken(credentials);
		if (token != null)
			params.put("token", token);
		MultipartEntityBuilder entity = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
		for (Map.Entry<String, String> param : params.entrySet())
			entity.addTextBody(param.getKey(), param.getValue());
		// A null content type falls back to application/octet-stream, and fileName becomes the
		// part's file name in the form.
		entity.addBinaryBody(part.partName, part.content,
				part.contentType == null ? ContentType.DEFAULT_BINARY : ContentType.create(part.contentType), part.fileName);
		HttpPost post = new HttpPost(sanitizeUrl(url));
		post.setEntity(entity.build());
		String referer = getReferer(credentials);
		if (referer != null)
			post.addHeader("Referer", referer);
		try {
			String resp = executeRequest(post);
			if (checkJsonErrorResponseAndRetryRequest(resp, url, attempt, credentials)) {
				// The first send consumed the stream, so it is reset before the content goes out
				// again. A ByteArrayInputStream, as JsonRequest.upload supplies, returns to its
				// start.
				part.content.reset();
				// The raised attempt number makes checkJsonErrorResponseAndRetryRequest throw
				// instead of retrying if the new token is refused too.
				return postMultipart(url, part, attempt + 1, credentials);
			}
			JsonParser parser = fact.createJsonParser(resp);
			// Moves to the first token, matching the parsers the other methods return.
			parser.nextToken();
			return parser;
		} catch (Exception e) {
			// Service errors and HTTP statuses are mapped by code, so 401, 403, 498 and 499
			// surface as EsriSecurityException.
			throw transformException(e, url);
		}
	}

	/** A POST; forceGET as JsonHandler.post takes it. */
	public static JsonParser sendJsonRequest(String url, Map<String, String> params, boolean forceGET,
			ServiceCredentials credentials) throws Exception {
		return post(url, params, credentials, forceGET, false);
	}
}
