package com.esri.core.internal.io.handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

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
		return JsonRequestHandler.postMultipart(url, new MultipartPart(new ByteArrayInputStream(
				Files.readAllBytes(file.toPath())), fileName, "attachment", null, null), 1, credentials);
	}
}
