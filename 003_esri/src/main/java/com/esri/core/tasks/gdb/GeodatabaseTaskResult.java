package com.esri.core.tasks.gdb;

import com.esri.core.internal.util.JsonUtil;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Result of a geodatabase task as reported by the server.
 */
public class GeodatabaseTaskResult {

	/**
	 * These stay null when the response has no error object.
	 */
	private String _code = null;
	private String _message = null;
	private String _details = null;
	private boolean _succeeded = false;

	/**
	 * From a server Json response that indicates task result.
	 * 
	 * @param jsonParser
	 *            task result response.
	 * @return an instance of this object.
	 * @throws Exception
	 */
	public static GeodatabaseTaskResult fromJson(JsonParser jsonParser) throws Exception {

		// Returns null for a null parser or when isObjectStart rejects its position.
		if (jsonParser == null || !JsonUtil.isObjectStart(jsonParser))
			return null;

		GeodatabaseTaskResult result = new GeodatabaseTaskResult();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();
			if ("error".equals(fieldname)) {
				// Consumes the members of the error object. code is kept as text even when the
				// server sends a number.
				while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
					String errorField = jsonParser.getCurrentName();
					jsonParser.nextToken();
					if ("message".equals(errorField)) {
						result._message = jsonParser.getText();
					} else if ("details".equals(errorField)) {
						if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
							StringBuilder sb = new StringBuilder();
							while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
								if (sb.length() > 0)
									sb.append(' ');
								sb.append(jsonParser.getText());
								jsonParser.skipChildren();
							}
							result._details = sb.toString();
						} else {
							result._details = jsonParser.getText();
						}
					} else if ("code".equals(errorField)) {
						result._code = jsonParser.getText();
					} else {
						jsonParser.skipChildren();
					}
				}
			} else if ("success".equals(fieldname)) {
				// getValueAsBoolean converts rather than throwing on non-boolean tokens. If
				// success is missing, the result stays false.
				result._succeeded = jsonParser.getValueAsBoolean();
			} else {
				jsonParser.skipChildren();
			}
		}

		return result;
	}

	/**
	 * @return the _code
	 */
	public String getCode() {
		return _code;
	}

	/**
	 * @return the _message
	 */
	public String getMessage() {
		return _message;
	}

	/**
	 * @return the _details
	 */
	public String getDetails() {
		return _details;
	}

	/**
	 * @return the _succeeded
	 */
	public boolean succeeded() {
		return _succeeded;
	}
}
