package com.esri.core.renderer;

import com.esri.android.io.JsonNodeReader;
import com.esri.core.internal.util.CommonUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * 
 * Class that defines the same symbol for all the features.
 *  
 */
public class SimpleRenderer implements Renderer<Graphic> {

	private static final long serialVersionUID = 1L;

	/**
	 * The renderer type written to JSON.
	 * 
	 * @exclude
	 */
	public final static String TYPE = "simple";
	
	String label;
	
	String description;
	Symbol symbol = null;

	/**
	 * A null node gives a renderer with no symbol. Missing keys leave their fields null.
	 */
	public SimpleRenderer(JsonNode node) throws Exception {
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
	}

	/**
	 * 
	 * Constructs a SimpleRenderer for the given <code>Symbol</code>.
	 * 
	 * @param symbol
	 *            the symbol to use on all the features
	 * 
	 */
	public SimpleRenderer(Symbol symbol) {
		this.symbol = symbol;
	}

	@Override
	public Symbol getSymbol(Graphic graphic) {
		// Every graphic gets the same symbol. The graphic is never inspected.
		return symbol;
	}
	
	
	/**
	 * 
	 * Gets the label.
	 * <p>
	 * 
	 * Used to describe the all the features.
	 * 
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
	 * Used to describe the all the features.
	 * 
	 * @param label
	 *            the string to use for this layer
	 */		
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 
	 * Gets the description.
	 * <p>
	 * 
	 * Used to describe the all the features.
	 * 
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
	 * Used to describe the all the features.
	 * 
	 * @param description
	 *            the string to use for this layer
	 */			
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * returns a string representing this object in JSON format
	 * 
	 * @return a string representing this object in JSON format
	 * @exclude
	 */	
	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = CommonUtil.createJsonGenerator(writer);
		// Only type and symbol are written; label and description are not written to JSON.
		jg.writeStartObject();
		CommonUtil.writeStringField(jg, "type", TYPE);
		if (symbol != null) {
			jg.writeFieldName("symbol");
			// writeRaw goes around the generator's separator handling, so the colon is written by
			// hand.
			jg.writeRaw(':');
			jg.writeRaw(symbol.toJson());
		}
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	/**
	 * Hashing and equality use only the symbol. Renderers that differ only in label or description
	 * are equal, so keep these two methods consistent with each other.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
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
		SimpleRenderer other = (SimpleRenderer) obj;
		if (symbol == null) {
			if (other.symbol != null)
				return false;
		} else if (!symbol.equals(other.symbol))
			return false;
		return true;
	}
}
