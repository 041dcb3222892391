/*
 * Unchecked exception for errors a service reports, carrying a code and a message. fromJson reads
 * a JSON error object token by token and fills in the code and message. It appends the entries of
 * any details array to the message, each on its own line.
 */
package com.esri.core.io;

import com.esri.core.internal.io.handler.JsonHandler;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class EsriServiceException
        extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * Kept separately from the superclass message because getMessage returns this field, which
     * lets fromJson set it after the no-argument constructor.
     */
    String message;
    int code;

    EsriServiceException() {
    }

    public EsriServiceException(String msg) {
        super(msg);
        this.message = msg;
    }

    public EsriServiceException(int code, String message) {
        super(message);
        this.message = message;
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public static EsriServiceException fromJson(String json) {
        try {
            JsonParser parser = JsonHandler.getJsonFactory().createJsonParser(json);
            // Input that does not start with a JSON object yields null rather than an exception.
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            EsriServiceException exception = new EsriServiceException();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String currentName = parser.getCurrentName();
                // Moves from the field name to its value before any value is read.
                parser.nextToken();
                if ("code".equals(currentName)) {
                    exception.code = parser.getIntValue();
                } else if ("message".equals(currentName)) {
                    exception.message = parser.getText();
                } else if (("details".equals(currentName)) && (parser.getCurrentToken() == JsonToken.START_ARRAY)) {
                    // Example: a message of "Failed" with details ["a","b"] ends up as
                    // "Failed\na\nb\n".
                    exception.message += "\n";
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        exception.message += parser.getText() + "\n";
                    }
                } else {
                    // Unknown fields are skipped whole, including nested objects or arrays, so the
                    // loop stays at this object's level.
                    parser.skipChildren();
                }
            }
            return exception;
        } catch (Exception e) {
            // Any parse failure is rethrown unchecked, with the original exception as the cause.
            throw new RuntimeException(e);
        }
    }
}
