/*
 * Base class for field domains, holding a name and the JSON conversion shared by the subclasses.
 * fromJson walks one domain object and picks the subclass from its fields: a type of inherited
 * yields InheritedDomain, a codedValues array yields CodedValueDomain, and a range value yields
 * RangeDomain. The name is applied once the object ends. toJson writes the name and, for range and
 * coded-value domains, the type tag and the body.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

public abstract class Domain
        implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String domainName = null;

    public String getDomainName() {
        return this.domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public static Domain fromJson(JsonParser parser) throws Exception {
        if (!JsonUtil.isObjectStart(parser)) {
            return null;
        }
        Domain domain = null;
        String name = null;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            String type;
            if (fieldName.equals("name")) {
                name = parser.getText();
            } else if (fieldName.equals("type")) {
                type = parser.getText();
                // Other type strings create nothing here, so the subclass then comes only from a
                // codedValues or range field.
                if ((type != null) && ("inherited".equals(type))) {
                    domain = new InheritedDomain();
                }
            } else if (fieldName.equals("codedValues")) {
                // Whichever of type, codedValues or range appears last replaces any domain created
                // earlier in the same object.
                domain = CodedValueDomain.fromJson(parser);
            } else if (fieldName.equals("range")) {
                domain = RangeDomain.fromJson(parser);
            } else {
                parser.skipChildren();
            }
        }
        // The name is applied after the loop because it may come before or after the field that
        // creates the domain; with no such field the result is null.
        if (domain != null) {
            domain.domainName = name;
        }
        return domain;
    }

    public static String toJson(Domain domain)
            throws Exception {
        StringWriter writer = new StringWriter();
        JsonGenerator generator = JsonUtil.getJsonGenerator(writer);
        generator.writeStartObject();
        generator.writeStringField("name", domain.domainName);
        // A range domain is written as
        // {"name":...,"type":"range","range":{"minValue":...,"maxValue":...}}, with both bounds in
        // a nested object.
        if ((domain instanceof RangeDomain)) {
            generator.writeStringField("type", "range");
            generator.writeFieldName("range");
            generator.writeStartObject();
            generator.writeNumberField("minValue", ((RangeDomain) domain).getMinValue());
            generator.writeNumberField("maxValue", ((RangeDomain) domain).getMaxValue());
            generator.writeEndObject();
        } else if ((domain instanceof CodedValueDomain)) {
            generator.writeStringField("type", "codedValues");
            generator.writeFieldName("codedValues");
            // Coded values are written as an array of objects, each with a name and a code field.
            generator.writeStartArray();
            Set<Map.Entry<String, String>> entries = ((CodedValueDomain) domain).getCodedValues().entrySet();
            for (Map.Entry<String, String> entry : entries) {
                generator.writeStartObject();
                generator.writeStringField("name", entry.getValue());
                generator.writeStringField("code", entry.getKey());
                generator.writeEndObject();
            }
            generator.writeEndArray();
        }
        // Any other subclass, such as InheritedDomain, is written with its name only.
        generator.writeEndObject();
        // Closing the generator flushes it, so the writer holds the complete text before it is
        // returned.
        generator.close();
        return writer.toString();
    }
}
