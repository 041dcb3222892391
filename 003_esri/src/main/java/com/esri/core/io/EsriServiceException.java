/*
 * Unchecked exception for a failed service request, holding a numeric code and its own message.
 * getMessage returns that stored message instead of the superclass one. fromJson reads a server
 * error object from a streaming parser, and fromGeotriggerJson scans a raw JSON string.
 */
package com.esri.core.io;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This exception provides additional details regarding why a service request
 * failed
 */
public class EsriServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	int code;
	/**
	 * The factories set only this field, so the superclass message stays null for exceptions they
	 * build.
	 */
	String message;

	EsriServiceException() {
	}

	public EsriServiceException(String msg) {
		super(msg);
		this.message = msg;
	}

	public EsriServiceException(int code, String msg) {
		super(msg);
		this.message = msg;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public static EsriServiceException fromJson(JsonParser jsonParser) {
		try {
			// The parser must already sit on the opening brace; otherwise the result is null, not
			// an exception.
			if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
				return null;
			}

			EsriServiceException reter = new EsriServiceException();

			while ((jsonParser.nextToken()) != JsonToken.END_OBJECT) {
				String fieldname = jsonParser.getCurrentName();
				// Moves onto the field's value so each branch below reads it directly.
				jsonParser.nextToken();
				if ("code".equals(fieldname)) {
					reter.code = jsonParser.getIntValue();
				} else if("message".equals(fieldname)) {
					reter.message = jsonParser.getText();
				} else if ("details".equals(fieldname) && jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					reter.message = reter.message + "\n";
					while(jsonParser.nextToken() != JsonToken.END_ARRAY) {
						reter.message = reter.message + jsonParser.getText() + "\n";
					}
				} else {
					// Skips any nested value of an unknown field so the loop stays at this
					// object's level.
					jsonParser.skipChildren();
				}
			}
			return reter;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static EsriServiceException fromGeotriggerJson(String jsonString) {
		EsriServiceException reter = new EsriServiceException();
		
		// The code is 498 only when that exact substring appears; any other body gets 400.
		if (jsonString.contains("\"code\":498"))
				reter.code = 498;
			
		else
			reter.code = 400;
		
		String allErrors= "";
		int messageidx = jsonString.indexOf("\"message\":");
		// Each key adds its quoted value plus "; " to the text. For {"message":"a"} the key is at
		// 1, start is 11, and the result is "a; ".
		while (messageidx>0) {
			int start = jsonString.indexOf("\"", messageidx+10);
			allErrors = allErrors + jsonString.substring(start, jsonString.indexOf("\"",start+1)).replaceAll("\"", "") + "; ";
			messageidx = jsonString.indexOf("\"message\":", messageidx+11);
		}
		reter.message = allErrors;
		
		return reter;
	}

}
