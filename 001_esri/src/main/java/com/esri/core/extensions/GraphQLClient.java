/*
 * Sends GraphQL queries as JSON POST requests to one fixed endpoint and returns a streaming
 * Jackson parser over the response body. executeRequest builds the URL from the endpoint plus
 * optional query parameters, serializes the query and variables into the body, adds the caller's
 * headers, runs the request through HttpHandler and checks the status before returning.
 * validateResponse turns any status of 400 or higher into an exception and closes the body. On
 * success the body stream stays open and is read through the returned parser. One JsonFactory,
 * backed by an ObjectMapper, both writes requests and reads responses.
 */
package com.esri.core.extensions;

import com.esri.core.internal.io.handler.HttpHandler;
import com.esri.core.io.EsriServiceException;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.corebounce.io.IOUtilities;

public class GraphQLClient {

	/**
	 * Carries the JSON errors array of a GraphQL error response, with the message taken from its
	 * first entry.
	 */
	public static class GraphQLException extends IOException {
		private static final long serialVersionUID = 1L;
		private JsonNode errors;

		public GraphQLException(String message, JsonNode errors) {
			super(message);
			this.errors = errors;
		}

		public JsonNode getErrors() {
			return errors;
		}

		public Set<String> getCodes() {
			return getCodes(errors);
		}

		/**
		 * Collects the distinct extensions.code values across the error entries. findPath returns
		 * a missing node rather than null when a path is absent, so asText gives empty text and
		 * the length check skips that entry. Example: two errors that both carry code
		 * UNAUTHENTICATED give a one-element set.
		 */
		public static Set<String> getCodes(JsonNode errors) {
			Set<String> codes = new HashSet<String>();
			for (JsonNode error : errors) {
				String code = error.findPath("extensions").findPath("code").asText();
				if (code.length() > 0) {
					codes.add(code);
				}
			}
			return codes;
		}

	}

	/**
	 * The codec is an ObjectMapper, so the generator can write arbitrary variable values and
	 * getObjectMapper can hand out the same mapper.
	 */
	private JsonFactory jsonFactory = new JsonFactory(new ObjectMapper());
	private String endpointUrl;

	public GraphQLClient(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	/**
	 * The returned parser reads straight from the live response entity stream, so the caller must
	 * consume and close it. urlParams and headers may be null, but variables must not be, because
	 * createRequestEntity iterates over it.
	 */
	public JsonParser executeRequest(String query, Map<String, Object> variables, Map<String, String> urlParams,
			Map<String, String> headers) throws IOException {

		HttpPost request = new HttpPost(createRequestUrl(urlParams));
		request.setEntity(createRequestEntity(query, variables));
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
		HttpResponse response = HttpHandler.execute(request);
		// This must run before the parser is created, because it throws for any status of 400 or
		// above; only successful bodies reach the caller.
		validateResponse(response);
		return jsonFactory.createJsonParser(response.getEntity().getContent());
	}

	private void validateResponse(HttpResponse response) throws IOException {
		StatusLine statusLine = response.getStatusLine();
		// Statuses below 400, including redirects, count as success.
		if (statusLine.getStatusCode() < 400) {
			return;
		}
		InputStream content = response.getEntity().getContent();
		ContentType contentType = ContentType.getOrDefault(response.getEntity());
		try {
			// Only the MIME type is compared, so application/json with a charset parameter is
			// still parsed as JSON.
			if (ContentType.APPLICATION_JSON.getMimeType().equals(contentType.getMimeType())) {
				JsonNode tree = jsonFactory.createJsonParser(content).readValueAsTree();
				JsonNode errors = tree.get("errors");
				// A non-empty errors array becomes a GraphQLException. Its message is the first
				// error's message node; toString keeps the JSON quoting, so a message Bad query
				// reads as "Bad query" with the quotes.
				if (errors != null && errors.isArray() && errors.size() > 0) {
					JsonNode node = errors.get(0).get("message");
					throw new GraphQLException(node != null ? node.toString() : errors.toString(), errors);
				}
				// JSON without a usable errors array falls back to the HTTP status and reason
				// phrase.
				throw new EsriServiceException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}
			// Any other body is read in full and used as the message. The charset comes from the
			// Content-Type header and is UTF-8 when that header gives none.
			Charset charset = contentType.getCharset();
			InputStreamReader reader = new InputStreamReader(content,
					charset != null ? charset : Charset.forName("UTF-8"));
			StringWriter writer = new StringWriter();
			IOUtilities.copy(reader, writer, true);
			throw new EsriServiceException(statusLine.getStatusCode(), writer.toString());
		} finally {
			// Closing in finally releases the body whether it was parsed, copied, or left unread
			// because an exception was thrown.
			content.close();
		}
	}

	/**
	 * Produces a body like {"query":"{ me { id } }","variables":{"id":5}}. Each value goes through
	 * writeObjectField, so the ObjectMapper codec writes maps, lists and beans as nested JSON. An
	 * empty map gives an empty variables object.
	 */
	private HttpEntity createRequestEntity(String query, Map<String, Object> variables) throws IOException {
		StringWriter serializedVariables = new StringWriter();
		JsonGenerator gen = jsonFactory.createJsonGenerator(serializedVariables);

		/*
		 * GraphQL request has this format:
		 *
		 * { "query" : "...graphql query...", "variables" : { ... values ... } }
		 */

		gen.writeStartObject();
		gen.writeStringField("query", query);
		gen.writeObjectFieldStart("variables");
		for (Map.Entry<String, Object> entry : variables.entrySet()) {
			gen.writeObjectField(entry.getKey(), entry.getValue());
		}
		gen.writeEndObject();
		gen.writeEndObject();
		// Closing flushes the generator into the StringWriter; toString could return incomplete
		// text if it were read earlier.
		gen.close();

		return new StringEntity(serializedVariables.toString(), ContentType.APPLICATION_JSON);
	}

	private String createRequestUrl(Map<String, String> urlParams) {
		StringBuilder endpoint = new StringBuilder(endpointUrl);
		if (urlParams != null) {
			boolean first = true;
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				endpoint.append(first ? '?' : '&');
				first = false;
				endpoint.append(entry.getKey());
				endpoint.append('=');
				endpoint.append(entry.getValue());
			}
		}
		return endpoint.toString();
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}

	/**
	 * The cast holds because the factory was built with an ObjectMapper as its codec.
	 */
	public ObjectMapper getObjectMapper() {
		return (ObjectMapper) jsonFactory.getCodec();
	}

}
