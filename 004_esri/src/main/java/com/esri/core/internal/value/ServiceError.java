/*
 * Reads an error object from a JSON response into a code, a message and an optional list of detail
 * strings, and can join the details into one text. Instances come only from parse, because the
 * constructor is private.
 */
package com.esri.core.internal.value;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServiceError {
	private int code;
	private String message;
	private ArrayList<String> details;

	private ServiceError() {

	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Appends each detail followed by a space, so ["a","b"] gives "a b " with a trailing space;
	 * with no details it returns an empty string.
	 */
	public String getDetailsText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; details != null && i < details.size(); i++) {
			sb.append(details.get(i));
			sb.append(" ");
		}
		return sb.toString();
	}

	public boolean hasDetails() {
		return details != null && !details.isEmpty();
	}

	public String getDetails() {
		return getDetailsText();
	}

	public static ServiceError parse(JsonParser jparser) throws Exception {
		if (!com.esri.core.internal.util.JsonHelper.isStartObject(jparser)) {
			return null;
		}

		ServiceError body = new ServiceError();
		while (jparser.nextToken() != JsonToken.END_OBJECT) {
			String name = jparser.getCurrentName();

			jparser.nextToken();

			if (name.equals("code")) {
				body.code = jparser.getIntValue();
			} else if (name.equals("message")) {
				body.message = jparser.getText();
			} else if (name.equals("details")) {
				// details stays null unless the value is an array; each element's text is added in
				// order until END_ARRAY.
				if (jparser.getCurrentToken() == JsonToken.START_ARRAY) {
					body.details = new ArrayList<String>();
					while (jparser.nextToken() != JsonToken.END_ARRAY) {
						body.details.add(jparser.getText());
					}
				}
			} else {
				jparser.skipChildren();
			}
		}

		return body;
	}
}
