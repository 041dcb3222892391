/*
 * Gives every feature one symbol and converts that symbol, plus an optional label and description,
 * to and from renderer JSON. The JSON constructor lets the base class read first, then reads
 * "symbol" through SymbolFactory. toJson writes the base fields first and embeds the symbol's own
 * JSON as a raw value.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Simple Renderer
 */

public final class SimpleRenderer extends BaseRenderer {
  private static final long serialVersionUID = 1L;

  String label = null;
  Symbol symbol = null;

  /**
   * simple
   */
  public static final String TYPE = "simple";
  String description = null;
  public SimpleRenderer(Symbol s) {
    symbol = s;
  }


  public SimpleRenderer(JsonNode json) throws Exception {
    super(json);
    // A null node leaves symbol, label and description null, so getSymbol then returns null.
    if (json == null) {
      return;
    }

    // read the symbol
    JsonNode jsymbol = json.get("symbol");
    if (jsymbol != null) {
      // SymbolFactory returns null for an unrecognised type code, which leaves this renderer with
      // no symbol.
      symbol = SymbolFactory.create(jsymbol);
    }
    // read the label
    JsonNode jlabel = json.get("label");
    if (jlabel != null) {
      label = jlabel.getTextValue();
    }
    // read the description
    JsonNode jdescription = json.get("description");
    if (jdescription != null) {
      description = jdescription.getTextValue();
    }
  }

  public String getLabel() {
    return label;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public Symbol getSymbol(Feature graphic) {
    // The feature is never looked at, so every feature gets the same symbol, which may be null.
    return symbol;
  }

  @Override
  protected void toJson(JsonGenerator json) throws Exception {
    super.toJson(json);

    if (symbol != null) {
      json.writeFieldName("symbol");
      json.writeRawValue(symbol.toJson());
    }

    JsonHelper.writeField(json, "label", label);
    JsonHelper.writeField(json, "description", description);
  }

  @Override
  protected String getType() {
    return TYPE;
  }

  @Override
  public String toString() {
    return "SimpleRenderer [Symbol=" + symbol + "]";
  }
}
