/*
 * Domain that restricts a field to coded values, kept as a map from code to name. fromJson reads
 * an array of objects with name and code fields into a LinkedHashMap, so the array order is kept.
 * Domain.toJson writes the entries back in that same shape.
 */
package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.LinkedHashMap;
import java.util.Map;

public class CodedValueDomain extends Domain {
    private static final long serialVersionUID = 1L;
    private Map<String, String> codedValues;

    /**
     * Stores the given map itself, so later changes to that map show through getCodedValues.
     */
    public CodedValueDomain(String fieldName, Map<String, String> codedValues) {
        this.domainName = fieldName;
        this.codedValues = codedValues;
    }

    public CodedValueDomain() {
    }

    public Map<String, String> getCodedValues() {
        return this.codedValues;
    }

    public String toString() {
        return "CodedValueDomain: [ domainName:" + this.domainName + " codedValues:" + this.codedValues + " ]";
    }

    public static CodedValueDomain fromJson(JsonParser parser) throws Exception {
        CodedValueDomain codedValueDomain = new CodedValueDomain();
        codedValueDomain.codedValues = new LinkedHashMap<>();
        // The parser must be on the array start; otherwise null is returned and the domain built
        // above is discarded.
        if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
            return null;
        }
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            String name = null;
            String code = null;
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();
                if (fieldName.equals("name")) {
                    name = parser.getText();
                } else if (fieldName.equals("code")) {
                    code = parser.getText();
                }
            }
            // A code that appears twice keeps only the last name, and an entry with no code is
            // stored under a null key.
            codedValueDomain.codedValues.put(code, name);
        }
        return codedValueDomain;
    }
}
