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
 * One class in a ClassBreaksRenderer: the upper bound of its range, with a label, a description
 * and a symbol. classMaxValue stays 0 when it is never set.
 */
public class ClassBreak {

	double classMaxValue;
	String label;
	String description;
	Symbol symbol;

	public ClassBreak() {

	}

	/**
	 * A null node gives an empty break. Each missing key leaves its field at the default: null, or
	 * 0 for classMaxValue.
	 */
	public ClassBreak(JsonNode node) throws Exception {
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

		child = node.get("classMaxValue");
		if (child != null) {
			classMaxValue = child.getDoubleValue();
		}
	}

	/**
	 * 
	 * Gets the class max value.
	 * <p>
	 * 
	 * Defines the range of data values for use in classification.
	 * 
	 * 
	 * @return the class max value
	 */
	public double getClassMaxValue() {
		return classMaxValue;
	}

	/**
	 * 
	 * Sets the class max value.
	 * <p>
	 * 
	 * Defines the range of data values for use in classification.
	 * 
	 * @param classMaxValue
	 *            the number to use for the class max value
	 */
	public void setClassMaxValue(double classMaxValue) {
		this.classMaxValue = classMaxValue;
	}

	/**
	 * 
	 * Gets the label.
	 * <p>
	 * 
	 * Used to describe the class break.
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * 
	 * Sets the label.
	 * <p>
	 * 
	 * Used to describe the class break.
	 * 
	 * @param label
	 *            the string to use for this label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 
	 * Gets the description.
	 * <p>
	 * 
	 * Used to describe the class break.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 
	 * Sets the description.
	 * <p>
	 * 
	 * Used to describe the class break.
	 * 
	 * @param description
	 *            the string to use for this description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 
	 * Gets the symbol.
	 * <p>
	 * 
	 * Symbol used for drawing each class break.
	 * 
	 * @return the symbol
	 */
	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * 
	 * Sets the symbol.
	 * <p>
	 * 
	 * Symbol used for drawing each class break.
	 * 
	 * @param symbol
	 *            the Symbol object to use
	 */
	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * returns an instance of this class from a JsonParser object
	 * 
	 * @param jsonParser a JsonParser object to be parsed
	 * @return a ClassBreak object
	 * @throws Exception
	 * @exclude
	 */

	public static ClassBreak fromJson(JsonParser jsonParser) throws Exception {
		ClassBreak cb = new ClassBreak();

		if (!JsonUtil.isObjectStart(jsonParser))
			throw new EsriServiceException(
					"Unable to parse the Response for this UniqueValue.");

		// Each pass reads the field name, then steps onto its value. Unknown keys are passed over
		// with skipChildren, so a nested object or array under them does not end the loop early.
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String key = jsonParser.getCurrentName();
			jsonParser.nextToken();

			if ("classMaxValue".equals(key)) {
				cb.classMaxValue = jsonParser.getDoubleValue();
				continue;
			}
			if ("label".equals(key)) {
				cb.label = jsonParser.getText();
				continue;
			}
			if ("description".equals(key)) {
				cb.description = jsonParser.getText();
				continue;
			}
			if ("symbol".equals(key)) {
				cb.symbol = SymbolHelper.createSymbol(jsonParser);
				continue;
			}
			jsonParser.skipChildren();
		}
		return cb;
	}

	/**
	 * returns a string representing this object in JSON format
	 * 
	 * @return a string representing this object in JSON format
	 * @exclude
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtil.createGenerator(writer);

		jg.writeStartObject();
		// Label and description are written even when they are null.
		jg.writeStringField("label", label);
		jg.writeStringField("description", description);
		jg.writeNumberField("classMaxValue", classMaxValue);
		if (symbol != null) {
			jg.writeFieldName("symbol");
			// writeRaw goes around the generator's own separator handling, so the colon before the
			// raw symbol JSON has to be written by hand.
			jg.writeRaw(':');
			jg.writeRaw(symbol.toJson());
		}
		jg.writeEndObject();

		jg.close();
		return writer.toString();
	}
}
