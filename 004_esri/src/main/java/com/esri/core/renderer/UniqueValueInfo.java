/*
 * Holds one entry of a unique-value renderer: a value array to match, the symbol drawn for it, and
 * an optional label and description. The JSON constructor reads "value" as a single string wrapped
 * in a one-element array, and the owning renderer may later split it by its delimiter through
 * setValue. toJson joins the array back into one string with the delimiter the caller passes, so a
 * multi-field value goes out as one delimited string again.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonHelper;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The values array in UniqueValueInfo allows it to match on up to three
 * different fields.
 */

public final class UniqueValueInfo {

  private Symbol symbol;
  private String label;
  private String description;
  /**
   * Element order follows the renderer's field1, field2 and field3, and each element is compared
   * with the feature attribute at the same index.
   */
  private Object[] value; 

  public void setValue(Object[] value) {
    this.value = value;
  }

  public Object[] getValue() {
    return value;
  }

  /**
   * Constructs a UniqueValueInfo with the given arguments.
   *
   * @param value unique value.
   * @param symbol symbol value.
   */
  public UniqueValueInfo(Object[] value, Symbol symbol) {
    this.value = value;
    this.symbol = symbol;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  public String getLabel() {
    return label;
  }

  public String getDescription() {
    return description;
  }

  public UniqueValueInfo(JsonNode json) throws Exception {
    if (json == null) {
      return;
    }

    // read the symbol
    JsonNode jsymbol = json.get("symbol");
    if (jsymbol != null) {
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
    // read the values
    JsonNode jvalues = json.get("value");

    if (jvalues != null) {
      // A numeric JSON value such as 5 is not textual, so getTextValue gives null and the array
      // holds a single null.
      value = new String [] {jvalues.getTextValue()};
    }
  }

  public String toJson(String fieldDelimiter) throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator json = JsonHelper.createGenerator(writer);
    json.writeStartObject();
    // Label and description are written even when they are null.
    json.writeStringField("label", label);
    json.writeStringField("description", description);
    json.writeStringField("value", joinValues(fieldDelimiter));

    if (symbol != null) {
      json.writeFieldName("symbol");
      json.writeRawValue(symbol.toJson());
    }

    json.writeEndObject();
    json.close();
    return writer.toString();
  }

  /**
   * For example, the values {"A", 3} with the delimiter "," give "A,3", because the delimiter goes
   * only between entries.
   */
  private String joinValues(String fieldDelimiter) {
    StringBuilder values = new StringBuilder();
    boolean first = true;
    for (Object entry : value) {
      if (first == false) {
        values.append(fieldDelimiter);
      } else {
        first = false;
      }
      values.append(entry.toString());
    }
    return (values.toString());
  }

  @Override
  public String toString() {
    return "UniqueValueInfo [" + "Values=" + Arrays.toString(value) + "]";
  }

}
