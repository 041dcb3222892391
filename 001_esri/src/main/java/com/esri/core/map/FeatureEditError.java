/*
 * Reads one edit error from a Jackson token stream into its code and description, and keeps them
 * in a serializable value that reports a failed edit.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;

/**
 * The error of one failed edit, as an applyEdits or attachment result gives it:
 * {"code": 1000, "description": "..."}.
 */
public class FeatureEditError implements Serializable {
    private static final long serialVersionUID = 1L;
    int code;
    String description;

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The parser must stand on the error's START_OBJECT, or null comes back and the parser does
     * not move. Each pass reads a field name and then steps onto its value. The method returns
     * with the parser on the matching END_OBJECT. A missing "code" stays 0 and a missing
     * "description" stays null.
     */
    public static FeatureEditError fromJson(JsonParser parser) throws Exception {
        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            return null;
        }
        FeatureEditError error = new FeatureEditError();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if ("code".equals(fieldName)) {
                error.code = parser.getIntValue();
            } else if ("description".equals(fieldName)) {
                error.description = parser.getText();
            } else {
                // Skips an unknown value whole, including any nested object or array, so the next
                // nextToken lands on a field name again.
                parser.skipChildren();
            }
        }
        return error;
    }

    public String toString() {
        return "FeatureEditError [code=" + this.code + ", description=" + this.description + "]";
    }
}
