/*
 * Holds one unique-value entry and converts it to and from JSON. It can be filled from a JsonNode
 * tree by the constructor or from a streaming JsonParser by fromJson, and both store the value as
 * a single-element array. toJson writes the value array as one string field, using a delimiter the
 * caller supplies.
 */
package com.esri.core.renderer;

import com.esri.android.io.JsonNodeReader;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A value with its label, description and symbol.
 */

public class UniqueValue {

	/**
	 * Both read paths store exactly one element, but setValue can supply several, which toJson
	 * passes to arrayToJsonString together with its delimiter.
	 */
	Object[] value;
	String label;
	String description;
	Symbol symbol;

	public UniqueValue() {

	}

	public UniqueValue(JsonNode node) throws Exception {
		if (node == null) {
			return;
		}

		JsonNode child = node.get("symbol");
		if (child != null) {
			symbol = JsonNodeReader.readSymbol(child);
		}

		child = node.get("label");
		if (child != null) {
			label = child.getTextValue();
		}

		child = node.get("description");
		if (child != null) {
			description = child.getTextValue();
		}

		child = node.get("value");
		if (child != null) {
			// Jackson's getTextValue returns null for non-string nodes, so a numeric value here
			// becomes a one-element array holding null.
			value = new Object[] { child.getTextValue() };
		}
	}

	public Object[] getValue() {
		return value;
	}

	public void setValue(Object[] value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * returns an instance of this class from a JsonParser object
	 * 
	 * @param jsonParser a JsonParser object to be parsed
	 * @return a UniqueValue object
	 * @throws Exception
	 * @exclude
	 */

	public static UniqueValue fromJson(JsonParser jsonParser) throws Exception {
		UniqueValue uniqueValue = new UniqueValue();

		if (!JsonUtil.isObjectStart(jsonParser))
			throw new EsriServiceException(
					"Unable to parse the Response for this UniqueValue.");

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String key = jsonParser.getCurrentName();
			// Advances from the field name to its value token, which the branches below read; for
			// an unknown key, skipChildren passes over the value so that the loop resumes at the
			// next field name.
			jsonParser.nextToken();

			if ("value".equals(key)) {
				// Unlike the tree constructor, getText returns the text of any scalar token, so a
				// number such as 5 is kept as the string "5".
				uniqueValue.value = new Object[] { jsonParser.getText() };
				continue;
			}
			if ("label".equals(key)) {
				uniqueValue.label = jsonParser.getText();
				continue;
			}
			if ("description".equals(key)) {
				uniqueValue.description = jsonParser.getText();
				continue;
			}
			if ("symbol".equals(key)) {
				uniqueValue.symbol = SymbolHelper.createSymbol(jsonParser);
				continue;
			}
			jsonParser.skipChildren();
		}
		return uniqueValue;
	}	

	/**
	 * returns a string representing this object in JSON format
	 * 
	 * @return a string representing this object in JSON format
	 * @exclude
	 */
	public String toJson(String fields_delimiter) throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtil.createGenerator(writer);

		jg.writeStartObject();
		jg.writeStringField("label", label);
		jg.writeStringField("description", description);
		String value_str = JsonUtil.arrayToJsonString(value, fields_delimiter);
		// The value field is left out when value_str is null, whereas label and description are
		// written even when they are null.
		if (value_str != null)
			jg.writeStringField("value", value_str);
		if (symbol != null) {
			jg.writeFieldName("symbol");
			jg.writeRaw(':');
			jg.writeRaw(symbol.toJson());
		}
		jg.writeEndObject();

		jg.close();
		return writer.toString();
	}
}
