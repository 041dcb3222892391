/*
 * Reads a labeling description from a JSON object with a streaming parser and compares instances
 * by value. fromJson walks the object's fields once, storing recognised values by name and
 * skipping the rest, so it ends on the object's closing token. hashCode and equals both cover the
 * same six fields, which keeps them consistent.
 */
package com.esri.core.internal.value;

import com.esri.core.symbol.Symbol;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.Serializable;

/**
 * The labeling info of a feature service layer  
 */
public class LabelingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	LabelPlacement labelPlacement;
	
	String labelExpression;
	boolean useCodedValues;
	/**
	 * fromJson skips the symbol value, so a parsed instance keeps this null.
	 */
	Symbol symbol;
	double minScale;
	double maxScale;
	

	/**
	 * Create a labeling info from a json parser.
	 * @param jsonParser json representation of a labeling info
	 * @return the parsed labeling info, or null if the parser is not at an object start
	 * @throws Exception
	 */
	public static LabelingInfo fromJson(JsonParser jsonParser) throws Exception{
		// The caller must already have moved the parser onto the object's opening token; the
		// method does not advance to it.
		if (jsonParser.getCurrentToken()!= JsonToken.START_OBJECT)
			return null;
		
		LabelingInfo info = new LabelingInfo();
		while(jsonParser.nextToken() != JsonToken.END_OBJECT)
		{
			String n = jsonParser.getCurrentName();
            // Move from the field name to its value before reading it; for unknown names
            // skipChildren then steps over a nested object or array, and does nothing for a
            // scalar.
            jsonParser.nextToken();
            if ("labelPlacement".equals(n)) {
            	info.labelPlacement = new LabelPlacement(jsonParser.getText());
            }
            else if ("labelExpression".equals(n)) {
            	info.labelExpression = jsonParser.getText();
            }
            else if ("useCodedValues".equals(n)) {
            	// Reads the value as text, so only "true" (in any case) gives true and any other
            	// value gives false.
            	info.useCodedValues = Boolean.parseBoolean(jsonParser.getText());
            }
            else if ("symbol".equals(n)) {
            	// the symbol is not parsed
            	jsonParser.skipChildren();
            }
            else if ("minScale".equals(n)) {
            	// A value whose text is not a number throws NumberFormatException out of fromJson.
            	info.minScale = Double.parseDouble(jsonParser.getText());
            }
            else if ("maxScale".equals(n)) {
            	info.maxScale = Double.parseDouble(jsonParser.getText());
            }
            else {
                jsonParser.skipChildren(); // skip unknown value
            }
		}
		return info;
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((labelExpression == null) ? 0 : labelExpression.hashCode());
		result = prime * result
				+ ((labelPlacement == null) ? 0 : labelPlacement.hashCode());
		long temp;
		temp = Double.doubleToLongBits(maxScale);
		// Folds the 64 bits into an int by XOR of the high and low halves, matching the bit-level
		// comparison in equals.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		// These are the values Boolean.hashCode uses for true and false.
		result = prime * result + (useCodedValues ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		LabelingInfo other = (LabelingInfo) obj;
		if (labelExpression == null) {
			if (other.labelExpression != null)
				return false;
		} else if (!labelExpression.equals(other.labelExpression))
			return false;
		
		if (labelPlacement == null) {
			if (other.labelPlacement != null)
				return false;
		} else if (!labelPlacement.equals(other.labelPlacement))
			return false;
			
		// Comparing bits makes NaN equal to NaN and 0.0 unequal to -0.0, as hashCode expects.
		if (Double.doubleToLongBits(maxScale) != Double
				.doubleToLongBits(other.maxScale))
			return false;
		
		if (Double.doubleToLongBits(minScale) != Double
				.doubleToLongBits(other.minScale))
			return false;
		
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		
		if (useCodedValues != other.useCodedValues)
			return false;
		
		return true;
	}
}
