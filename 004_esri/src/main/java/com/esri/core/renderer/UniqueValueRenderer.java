/*
 * Chooses a symbol for each feature by reading up to three attributes and finding the first
 * UniqueValueInfo whose value array matches them, and falls back to the default symbol when none
 * does. Field names, delimiter, default symbol and label, and the entry list come either from the
 * JSON constructor or from the other constructors and setters. The JSON constructor splits each
 * entry's single string value by the delimiter, and toJson joins them back with the same
 * delimiter. The entry list also feeds toTypes, which turns each entry into a feature type with
 * one template keyed on the first field.
 */
package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Unique Value Renderer
 */

public final class UniqueValueRenderer extends BaseRenderer {
  private static final long serialVersionUID = 1L;

  private Symbol defaultSymbol;
  private String attributeName1 = null;
  private String attributeName2 = null;
  private String attributeName3 = null;
  
  /**
   * uniqueValue
   */
  public static final String TYPE = "uniqueValue";
  
    private String fieldDelimiter = ","; // fieldDelimiter defaults to ","

  private String defaultLabel = null;
  /**
   * Order matters: getSymbol returns the first matching entry, so an earlier entry wins over a
   * later one with the same value.
   */
  private ArrayList<UniqueValueInfo> uniqueValues = new ArrayList<UniqueValueInfo>();

  @Override
  public Symbol getSymbol(Feature graphic) {
    // With no entries or no match, the default symbol is returned, and it may be null.
    Symbol symbol = defaultSymbol;

    for( UniqueValueInfo i : uniqueValues ) {
      Object[] v = i.getValue();
      Object[] value = getAttributeValues(graphic);

      if (valuesMatch(v, value )) {
        symbol = i.getSymbol();
        break;
      }
    }
    return symbol;
  }

  private Object[] getAttributeValues(Feature feature) {
    // The array length follows which names are set: name1 alone gives 1, name1 and name2 give 2,
    // and all three give 3. A name3 without a name2 is ignored, so the length is 1.
    Object[] values = new Object[attributeName2 == null ? 1 : (attributeName3 == null ? 2 : 3)];
    values[0] = feature.getAttributeValue(attributeName1);
    if (attributeName2 != null){
      values[1] = feature.getAttributeValue(attributeName2);
      if (attributeName3 != null)
        values[2] = feature.getAttributeValue(attributeName3);
    }
    return values;

  }

  /**
   * Compares an entry's value array with the feature's values element by element, parsing each
   * entry value into the type of the matching feature value; arrays of different lengths never
   * match.
   */
  private boolean valuesMatch (Object[] rValue, Object[] fVal){
    boolean match = true;
    if (rValue.length != fVal.length)
      match = false;
    else {
      int i = 0;
      try {
        for (Object val : rValue){
          // For example, the entry value " 7 " against the Integer 7 is trimmed to "7", parsed to
          // 7 and matches; against the Integer 8 it fails and the loop stops.
          if (fVal[i] instanceof Integer){
            Integer j = Integer.valueOf(val.toString().trim());  
            if (!j.equals(fVal[i])) match = false;  
          } else 
            if (fVal[i] instanceof Float) {
              Float f = Float.valueOf(val.toString().trim());
              if (!f.equals(fVal[i])) match = false;
            } else  
              if (fVal[i] instanceof Long) {
                Long d = Long.valueOf(val.toString().trim());
                if (!d.equals(fVal[i])) match = false;
              } else  
                if (fVal[i] instanceof Double) {
                  Double d = Double.valueOf(val.toString().trim());
                  if (!d.equals(fVal[i])) match = false;
                } else
                  if (fVal[i] instanceof Boolean) {
                    // Boolean.valueOf treats any text other than "true", in any case, as false, so
                    // "yes" matches a false attribute.
                    Boolean b = Boolean.valueOf(val.toString().trim());
                    if (!b.equals(fVal[i])) match = false;
                  } else {          
                    // Other types, such as String, are compared with equals and without trimming,
                    // so " A" does not match "A".
                    if (!val.equals(fVal[i])){
                      match = false;
                    }
                  }         
          if (match == false) break;
          i++;
        }
      } catch (NumberFormatException e){
        match = false;
      }
    }
    return match;
  }
  

  public UniqueValueRenderer(JsonNode json) throws Exception {
    super(json);
    if (json == null) {
      return;
    }
    // read the field1
    JsonNode jfield1 = json.get("field1");
    // Explicit JSON nulls are skipped here and below, so each field keeps its default.
    if (jfield1 != null && jfield1.isNull() == false)
      attributeName1 = jfield1.getTextValue();

    // read the field2
    JsonNode jfield2 = json.get("field2");
    if (jfield2 != null && jfield2.isNull() == false)
      attributeName2 = jfield2.getTextValue();

    // read the field3
    JsonNode jfield3 = json.get("field3");
    if (jfield3 != null && jfield3.isNull() == false)
      attributeName3 = jfield3.getTextValue();

    // Read in the fieldDelimiter
    JsonNode fd = json.get("fieldDelimiter");
    if (fd != null && fd.isNull() == false) {
      fieldDelimiter = fd.getTextValue();
      // An empty delimiter becomes null, and then the entry loop below keeps each value as one
      // unsplit string.
      if (fieldDelimiter == null || fieldDelimiter.length() == 0)
        fieldDelimiter = null;
    }

    // read the default Symbol
    JsonNode jsymbol = json.get("defaultSymbol");
    if (jsymbol != null && jsymbol.isNull() == false)
      defaultSymbol = SymbolFactory.create(jsymbol);

    // read the default Label
    JsonNode jlabel = json.get("defaultLabel");
    if (jlabel != null && jlabel.isNull() == false)
      defaultLabel = jlabel.getTextValue();

    // read the unique values infos
    JsonNode juniquevalues = json.get("uniqueValueInfos");
    if (juniquevalues != null && juniquevalues.isNull() == false) {
      if (juniquevalues.isArray()) {
        for (JsonNode juv : juniquevalues) {
          UniqueValueInfo uv = new UniqueValueInfo(juv);
          // Both branches add the entry; the condition decides only whether its string is split.
          // For example, with the delimiter "," the value "Red,5" becomes ["Red","5"], which
          // matches a feature whose field1 is "Red" and whose Integer field2 is 5.
          if (uv != null && uv.getValue() != null && uv.getValue().length > 0 && fieldDelimiter !=null) {
            // The delimiter is quoted, so "|" or "." split literally.
            // Trailing empty parts are dropped: "A,B" gives ["A","B"], while "A," gives ["A"].
            uv.setValue(uv.getValue()[0].toString().split(Pattern.quote(fieldDelimiter)));
            uniqueValues.add(uv);
          } else {
            uniqueValues.add(uv);

          }
        }
      }
    }
  }

  /**
   * Sets no field names and no default symbol, and the delimiter stays ",".
   */
  public UniqueValueRenderer() {}

  public UniqueValueRenderer(Symbol symbol, String fieldName1) {
    this.attributeName1 = fieldName1;
    defaultSymbol = symbol;
  }

  public UniqueValueRenderer(Symbol symbol, String fieldName1, String fieldName2) {
    this.attributeName1 = fieldName1;
    attributeName2 = fieldName2;
    defaultSymbol = symbol;
  }

  public UniqueValueRenderer(Symbol symbol, String fieldName1, String fieldName2, String fieldName3) {
    this.attributeName1 = fieldName1;
    attributeName2 = fieldName2;
    attributeName3 = fieldName3;
    defaultSymbol = symbol;
  }

  public void addValue(UniqueValueInfo uniqueValueInfo) {
    // Appended entries are checked after the existing ones in getSymbol, and their values are
    // matched as given, without being split by the delimiter.
    uniqueValues.add(uniqueValueInfo);
  }

  public void removeValue(UniqueValueInfo uniqueValueInfo) {
    // UniqueValueInfo does not override equals, so only the same instance is removed.
    uniqueValues.remove(uniqueValueInfo);
  }

  public String getAttributeName1() {
    return attributeName1;
  }

  public void setAttributeName1(String fieldName1) {
    this.attributeName1 = fieldName1;
  }

  public String getAttributeName2() {
    return attributeName2;
  }

  public void setAttributeName2(String fieldName2) {
    attributeName2 = fieldName2;
  }

  public String getAttributeName3() {
    return attributeName3;
  }

  public void setAttributeName3(String fieldName3) {
    attributeName3 = fieldName3;
  }

  public void setDefaultLabel(String defaultLabel) {
    this.defaultLabel = defaultLabel;
  }

  public String getDefaultLabel() {
    return defaultLabel;
  }

  public void setDefaultSymbol(Symbol defaultSymbol) {
    this.defaultSymbol = defaultSymbol;
  }

  public Symbol getDefaultSymbol() {
    return defaultSymbol;
  }

  /**
   * One feature type a unique value, whose one template makes features of that value with the
   * drawing tool of the geometry type.
   */
  public FeatureType[] toTypes(Field[] fields, Geometry.Type geometryType) {
    FeatureType[] types = new FeatureType[uniqueValues.size()];
    for (int i = 0; i < types.length; i++) {
      UniqueValueInfo info = uniqueValues.get(i);
      // Only the first element of each value array is used, keyed under attributeName1; fields 2
      // and 3 are left out of the prototype.
      Object value = info.getValue() == null || info.getValue().length == 0 ? null : info.getValue()[0];
      Map<String, Object> prototype = new HashMap<String, Object>();
      prototype.put(attributeName1, value);
      // For example, an entry with the value ["Oak"] and no label gets the label "Oak", the type
      // id "Oak" and an empty description; an entry with no value gets "null" as both its id and
      // its label.
      String label = info.getLabel() == null ? String.valueOf(value) : info.getLabel();
      FeatureTemplate template = new FeatureTemplate(label, info.getDescription() == null ? "" : info.getDescription(),
          prototype, JsonUtil.geometryTypeToDrawingtool(geometryType));
      types[i] = new FeatureType(String.valueOf(value), label, Arrays.asList(template));
    }
    return types;
  }

  public ArrayList<UniqueValueInfo> getUniqueValues(){
    // Returns a copy of the list, so adding to or removing from it does not change the renderer,
    // although the entries themselves are shared.
    return new ArrayList<UniqueValueInfo>(uniqueValues);
  }

  public void removeAll() {
    uniqueValues.clear();
  }

  public void setFieldDelimiter(String str){
    fieldDelimiter = str;
  }

  public String getFieldDelimiter() {
    return fieldDelimiter;
  }

  @Override
  protected void toJson(JsonGenerator json) throws Exception {
    super.toJson(json);

    json.writeStringField("field1", attributeName1);

    json.writeStringField("field2", attributeName2);

    json.writeStringField("field3", attributeName3);
    
    // The same delimiter is passed to each entry's toJson below, so split values are rejoined in
    // the form the JSON constructor splits again.
    json.writeStringField("fieldDelimiter", fieldDelimiter );

    if (defaultSymbol != null) {
      json.writeFieldName("defaultSymbol");
      json.writeRawValue(defaultSymbol.toJson());
    }

    // An empty default label is left out.
    if (defaultLabel != null && defaultLabel.length() > 0) {
      json.writeStringField("defaultLabel", defaultLabel);
    }

    json.writeArrayFieldStart("uniqueValueInfos");

    for (UniqueValueInfo uv : uniqueValues) {
      // Each entry is serialized to its own JSON text and inserted raw into the array.
      String jvalue = uv.toJson(fieldDelimiter);
      json.writeRawValue(jvalue);
    }
    json.writeEndArray();
  }

  @Override
  protected String getType() {
    return TYPE;
  }

  @Override
  public String toString() {
    String str = "UniqueValueRenderer [" + "Default Symbol=" + defaultSymbol + ", Field1=" + attributeName1 + ", Field2="
        + attributeName2 + ", Field3=" + attributeName3 + ", List of Unique Values="
        + uniqueValues + "]";
    return str;
  }
}
