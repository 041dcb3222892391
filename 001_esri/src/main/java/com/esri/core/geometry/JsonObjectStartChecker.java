package com.esri.core.geometry;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Moves a parser onto its first token where it has none yet and tells whether it stands on the
 * start of a JSON object.
 */
final class JsonObjectStartChecker {
	private JsonObjectStartChecker() {
	}

	static boolean isStartObject(JsonParser parser) throws IOException {
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		return parser.getCurrentToken() == JsonToken.START_OBJECT;
	}
}
