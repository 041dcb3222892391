package com.esri.core.symbol;

import org.codehaus.jackson.JsonNode;

/**
 * A symbol made of several symbols drawn one over the other ("esriCS"). It keeps its JSON, which
 * is handed on as it came.
 */
public class CompositeSymbol implements Symbol {
	private static final long serialVersionUID = 1L;

	private String json;

	CompositeSymbol() {
	}

	public CompositeSymbol(JsonNode jsonNode) {
		if (jsonNode != null) {
			json = jsonNode.toString();
		}
	}

	@Override
	public String toJson() throws Exception {
		return json;
	}

	@Override
	public CompositeSymbol copy() throws Exception {
		CompositeSymbol sym = new CompositeSymbol();
		sym.json = this.json;
		return sym;
	}
}
