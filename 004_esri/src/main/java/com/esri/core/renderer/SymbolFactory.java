/*
 * Builds a Symbol from a symbol JSON node. It compares the node's "type" text, ignoring case, with
 * the picture and simple symbol codes or the multi-layer prefix, and passes the whole node to the
 * matching constructor.
 */
package com.esri.core.renderer;

import com.esri.core.symbol.MultiLayerSymbol;
import com.esri.core.symbol.PictureFillSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;

import org.codehaus.jackson.JsonNode;

class SymbolFactory {

	static Symbol create(JsonNode json) {

		Symbol result = null;
		if (json == null) {
			return null;
		}
		JsonNode jsymboltype = json.get("type");
		String symboltype = jsymboltype.getTextValue();
		try {
			// Every test runs even after a match. If a type matched both a code and the
			// multi-layer prefix, the later MultiLayerSymbol would win.
			if (symboltype.equalsIgnoreCase("esriPMS")) { // picture marker
															// symbol
				result = new PictureMarkerSymbol(json);
			}
			if (symboltype.equalsIgnoreCase("esriSLS")) { // simple line symbol
				result = new SimpleLineSymbol(json);
			}
			if (symboltype.equalsIgnoreCase("esriSFS")) { // simple fill symbol
				result = new SimpleFillSymbol(json);
			}
			if (symboltype.equalsIgnoreCase("esriSMS")) { // simple marker
															// symbol
				result = new SimpleMarkerSymbol(json);
			}
			if (symboltype.equalsIgnoreCase("esriPFS")) {
				result = new PictureFillSymbol(json);
			}
			if (symboltype.startsWith(MultiLayerSymbol.TYPE_PREFIX)) { // multi
																		// layer
																		// symbol
				result = new MultiLayerSymbol(json);
			}
		} catch (Exception ex) {
			// A constructor failure is printed and swallowed, so the caller gets the earlier
			// result, normally null, instead of an exception.
			ex.printStackTrace();
		}
		return result;
	}
}
