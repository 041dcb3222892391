package com.esri.client.local;

import com.esri.core.internal.value.ServiceError;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The local server's answer to a create-service request: an error object, or the path of the new
 * service under each service type it runs as (such as "MapServer" and "FeatureServer").
 */
class CreateServiceResponse {

	private final Map<String, String> endpoints = new HashMap<String, String>();
	private ServiceError error;

	/** Reads the answer from a parser on its first token; url only names the request. */
	static CreateServiceResponse fromJson(JsonParser parser, String url) throws Exception {
		CreateServiceResponse response = new CreateServiceResponse();
		if (parser == null || parser.getCurrentToken() != JsonToken.START_OBJECT)
			return response;
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			JsonToken value = parser.nextToken();
			if ("error".equals(name))
				response.error = ServiceError.parse(parser);
			else if (value == JsonToken.VALUE_STRING)
				response.endpoints.put(name, parser.getText());
			else
				parser.skipChildren();
		}
		return response;
	}

	boolean isEmpty() {
		return error == null && endpoints.isEmpty();
	}

	boolean hasError() {
		return error != null;
	}

	ServiceError getError() {
		return error;
	}

	String getUrlPath(String serviceType) {
		return endpoints.get(serviceType);
	}

	Map<String, String> getEndpoints() {
		return endpoints;
	}
}
