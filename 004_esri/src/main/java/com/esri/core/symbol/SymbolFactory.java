package com.esri.core.symbol;

import org.codehaus.jackson.JsonParser;

/**
 * Creates the symbol that a JSON symbol object describes.
 */
public interface SymbolFactory {

	Symbol getSymbol(JsonParser json);
}
