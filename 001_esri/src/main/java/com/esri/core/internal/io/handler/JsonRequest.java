package com.esri.core.internal.io.handler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.codehaus.jackson.JsonParser;

/**
 * JSON requests under the names that the service tasks use: fetch is a GET, send a POST, upload a
 * multipart POST of a file (the "attachment" part).
 */
public class JsonRequest extends JsonHandler {

	private static final long serialVersionUID = 1L;

	public static JsonParser fetch(String url, Map<String, String> params) throws Exception {
		return request(url, params);
	}

	public static JsonParser fetch(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return request(url, params, credentials);
	}

	public static JsonParser send(String url, Map<String, String> params, ServiceCredentials credentials)
			throws Exception {
		return post(url, params, credentials);
	}

	public static JsonParser sendWithFlag(String url, Map<String, String> params, boolean forceGET,
			ServiceCredentials credentials) throws Exception {
		return post(url, params, credentials, forceGET, false);
	}

	public static JsonParser upload(String url, File file, String fileName, ServiceCredentials credentials)
			throws Exception {
		return upload(url, file, fileName, credentials, 1);
	}

	private static JsonParser upload(String url, File file, String fileName, ServiceCredentials credentials,
			int attempt) throws Exception {
		url = changeToHttpsIfNeeded(url, credentials);
		Map<String, String> params = validate(new HashMap<String, String>());
		String token = getToken(credentials);
		if (token != null)
			params.put("token", token);
		MultipartEntityBuilder entity = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
		for (Map.Entry<String, String> param : params.entrySet())
			entity.addTextBody(param.getKey(), param.getValue());
		entity.addBinaryBody("attachment", file, ContentType.DEFAULT_BINARY, fileName);
		HttpPost post = new HttpPost(sanitizeUrl(url));
		post.setEntity(entity.build());
		String referer = getReferer(credentials);
		if (referer != null)
			post.addHeader("Referer", referer);
		try {
			String resp = executeRequest(post);
			if (checkJsonErrorResponseAndRetryRequest(resp, url, attempt, credentials))
				return upload(url, file, fileName, credentials, attempt + 1);
			JsonParser parser = fact.createJsonParser(resp);
			parser.nextToken();
			return parser;
		} catch (Exception e) {
			throw transformException(e, url);
		}
	}
}
