/*
 * Reads a JSON object's "name" and "type" members into a NamedType, which only parse fills and
 * whose getters return the results.
 */
package com.esri.core.internal.value;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

@Deprecated
public class NamedType implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String type;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Expects the parser on START_OBJECT and returns null otherwise; it reads tokens up to the
	 * matching END_OBJECT, leaves missing keys null and skips unknown keys along with their nested
	 * values.
	 */
	public static NamedType parse(JsonParser jparser) throws Exception {
		if (jparser.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		NamedType namedType = new NamedType();
		while (jparser.nextToken() != JsonToken.END_OBJECT) {
			String name = jparser.getCurrentName();
			jparser.nextToken();

			if ("name".equals(name)) {
				namedType.name = jparser.getText();
			} else if ("type".equals(name)) {
				namedType.type = jparser.getText();
			} else {
				jparser.skipChildren();
			}
		}

		return namedType;
	}
}
