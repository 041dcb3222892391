/*
 * Outcome of one feature edit: object id, global id, success flag and an optional error. fromJson
 * reads these from a JSON object and passes a nested error value to FeatureEditError.fromJson.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;

public class FeatureEditResult implements Serializable {
    private static final long serialVersionUID = 1L;
    int objectId;
    String globalId;
    boolean success;
    FeatureEditError error;

    public int getObjectId() {
        return this.objectId;
    }

    public String getGlobalId() {
        return this.globalId;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public FeatureEditError getError() {
        return this.error;
    }

    public static FeatureEditResult fromJson(JsonParser parser) throws Exception {
        // The parser must already be on the object start; otherwise null is returned and nothing
        // is consumed.
        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            return null;
        }
        FeatureEditResult featureEditResult = new FeatureEditResult();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if ("objectId".equals(fieldName)) {
                featureEditResult.objectId = parser.getIntValue();
            } else if ("globalId".equals(fieldName)) {
                featureEditResult.globalId = parser.getText();
            } else if ("success".equals(fieldName)) {
                // A result with no success field keeps the default of false.
                featureEditResult.success = parser.getBooleanValue();
            } else if ("error".equals(fieldName)) {
                featureEditResult.error = FeatureEditError.fromJson(parser);
            } else {
                // Unknown fields are skipped whole, so their nested values cannot end the loop
                // early.
                parser.skipChildren();
            }
        }
        return featureEditResult;
    }

    public String toString() {
        return "FeatureEditResult [objectId=" + this.objectId + ", globalId=" + this.globalId + ", success=" + this.success + ", error=" + this.error + "]";
    }
}
