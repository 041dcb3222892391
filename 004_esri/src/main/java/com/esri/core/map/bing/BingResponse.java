/*
 * Walks the response's top-level object once, reading the logo URL, the status code and the error
 * details, and turning each object in each resource set's resources array into a new result. The
 * status is checked only after the whole object is read, so errorDetails may come before or after
 * statusCode.
 */
package com.esri.core.map.bing;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.EsriServiceException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Bing Maps REST response: the resources of its resource sets, read as the given result type,
 * and the brand logo URL. An error status (with its error details) is thrown.
 */
public class BingResponse<T extends Result> {

	private final Class<T> resultType;
	private final List<T> resources = new ArrayList<T>();
	private URL logoUrl;

	public BingResponse(Class<T> resultType) {
		this.resultType = resultType;
	}

	public void parse(JsonParser parser) throws Exception {
		if (!JsonHelper.isObjectStart(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		// Starts at 200, so a response without statusCode counts as success.
		int status = 200;
		StringBuilder errors = new StringBuilder();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String property = parser.getCurrentName();
			parser.nextToken();
			if ("brandLogoUri".equals(property)) {
				logoUrl = new URL(parser.getText());
			} else if ("statusCode".equals(property)) {
				status = parser.getIntValue();
			} else if ("errorDetails".equals(property)) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Joins the details with single spaces: details "a" and "b" give "a b".
					errors.append(errors.length() > 0 ? " " : "").append(parser.getText());
				}
			} else if ("resourceSets".equals(property)) {
				while (parser.nextToken() == JsonToken.START_OBJECT) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String name = parser.getCurrentName();
						parser.nextToken();
						if ("resources".equals(name)) {
							while (parser.nextToken() == JsonToken.START_OBJECT) {
								// newInstance needs a no-argument constructor on the result type.
								// The count of resources read so far is passed along, 0 for the
								// first.
								T result = resultType.newInstance();
								result.fromJson(parser, resources.size());
								resources.add(result);
							}
						} else {
							parser.skipChildren();
						}
					}
				}
			} else {
				parser.skipChildren();
			}
		}
		if (status >= 400) {
			throw new EsriServiceException(status, errors.toString());
		}
	}

	public List<T> getResources() {
		return resources;
	}

	public URL getLogoUrl() {
		return logoUrl;
	}
}
