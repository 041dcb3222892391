/*
 * Holds a table's graphics, field definitions, object ids, spatial reference and geometry type,
 * and converts them to and from JSON. fromJson reads an object one key at a time into the
 * package-visible fields. Where the JSON lacks them, it then fills in field aliases from the field
 * list and coerces attribute values to their field types through normalizeFeatureSetData. toJson
 * writes the same keys back, omitting absent or empty ones. The aliases map is transient, so
 * writeObject and readObject carry it separately after default serialization.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * The FeatureSet class is a collection of graphic objects and the associated
 * fields (name, alias and type) for a table, together with the geometry type,
 * spatial reference and object ids.
 * 
 */
public class FeatureSet implements Serializable {

  /**
   * Fixed serialization version, so streams written earlier stay readable as long as the
   * serialized fields keep their shape.
   */
  private static final long serialVersionUID = 1L;

  List<Graphic> graphics;
  List<Field> fields;
  Integer[] objectIds;
  String objectIdFieldName;
  SpatialReference spatialReference;
  Geometry.Type geometryType;
  String displayFieldName;

  /**
   * Transient because default serialization skips it; writeObject and readObject move it through
   * JsonUtil instead.
   */
  transient Map<String, Object> fieldAliases;

  /**
   * Returns the list of object ids. If none were set, they are collected from
   * the object id attribute of the graphics.
   *
   * @return Integer array
   */
  public Integer[] getObjectIds() {
    // Ids are derived once and cached in objectIds, so graphics changed afterwards are not
    // reflected. Only Integer values are kept: attributes 1, "2" and 3 yield [1, 3]. With no
    // matching graphics the result is an empty array, not null.
    if (objectIds == null && objectIdFieldName != null && graphics != null) {
      ArrayList<Integer> ids = new ArrayList<Integer>();
      for (Graphic graphic : graphics) {
        Map<String, Object> attributes = graphic.getAttributes();
        if (attributes != null) {
          Object id = attributes.get(objectIdFieldName);
          if (id instanceof Integer) {
            ids.add((Integer) id);
          }
        }
      }
      objectIds = ids.toArray(new Integer[0]);
    }
    return objectIds;
  }

  /**
   * Returns the name of the object id field.
   */
  public String getObjectIdFieldName() {
    return objectIdFieldName;
  }

  /**
   * Returns the graphics
   *
   * @return Graphic[]
   */
  public Graphic[] getGraphics() {
    // Returns a fresh array on each call, but it holds the same Graphic objects.
    return graphics == null ? null : graphics.toArray(new Graphic[0]);
  }

  /**
   * Sets the graphics
   *
   * @param graphics
   *          'Graphic' array
   */
  public void setGraphics(Graphic[] graphics) {
    // Arrays.asList wraps the given array in a fixed-size list, so later writes to that array show
    // through. A null array throws NullPointerException.
    this.graphics = Arrays.asList(graphics);
  }

  /**
   * Returns the spatial reference.
   *
   * @return SpatialReference instance.
   */
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  /**
   * sets the SpatialReference
   *
   * @param spatialReference
   */
  public void setSpatialReference(SpatialReference spatialReference) {
    this.spatialReference = spatialReference;
  }

  /**
   * Returns the geometry type
   *
   * @return 'Geometry.Type' enumeration
   */
  public Geometry.Type getGeometryType() {
    return this.geometryType;
  }

  /**
   * Returns the displayed field name
   */
  public String getDisplayFieldName() {
    return displayFieldName;
  }

  /**
   * Returns the field aliases
   */
  public Map<String, Object> getFieldAliases() {
    return fieldAliases;
  }

  /**
   * Returns the fields
   */
  public List<Field> getFields() {
    return fields;
  }

  /**
   * Sets the fields. The attribute values of the graphics are normalized the
   * first time fields are set.
   *
   * @param fields
   */
  public void setFields(List<Field> fields) {
    // Values are converted only when no fields were set before. Graphics must therefore be set
    // first for conversion to apply, and replacing the fields later converts nothing.
    if (fields != null && this.fields == null) {
      normalizeFeatureSetData(this, fields);
    }
    this.fields = fields;
  }

  void setGeoemtryType(Geometry.Type geometryType) {
    this.geometryType = geometryType;
  }

  /**
   * Creates the instance of 'FeatureSet' class from Json, reading at most the
   * given number of features.
   */
  public static FeatureSet fromJson(JsonParser parser, int maxFeatures) throws Exception {
    // Delegates with parseAsGraphic false, so features go through JsonUtil.graphicFromJson.
    return fromJson(parser, false, maxFeatures);
  }

  /**
   * Creates the instance of 'FeatureSet' class from Json
   *
   * @param parser
   * @return FeatureSet instance
   * @throws Exception
   */
  public static FeatureSet fromJson(JsonParser parser) throws Exception {
    // A limit of -1 means every feature is read.
    return fromJson(parser, false, -1);
  }

  public static FeatureSet fromJson(JsonParser parser, boolean parseAsGraphic) throws Exception {
    return fromJson(parser, parseAsGraphic, -1);
  }

  /**
   * Creates the instance of 'FeatureSet' class from Json
   *
   * @param parser
   * @param parseAsGraphic
   *          whether features are read with Graphic.fromJson instead of
   *          JsonUtil.graphicFromJson
   * @param maxFeatures
   *          maximum number of features to read, negative for no limit
   * @return FeatureSet instance
   * @throws Exception
   */
  public static FeatureSet fromJson(JsonParser parser, boolean parseAsGraphic, int maxFeatures) throws Exception {
    FeatureSet fs = new FeatureSet();
    
    // Returns null without consuming anything when the parser is not at an object start.
    if (!JsonUtil.isObjectStart(parser))
      return null;        
    
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String n = parser.getCurrentName();
      // Moves onto the value; each branch must consume the whole value so the next loop step lands
      // on the following key.
      parser.nextToken();
      if ("spatialReference".equals(n)) {
        fs.spatialReference = SpatialReference.fromJson(parser);
      } else if ("geometryType".equals(n)) {
        fs.geometryType = JsonUtil.toGeometryType(parser.getText());
      } else if ("displayFieldName".equals(n)) {
        fs.displayFieldName = parser.getText();
      } else if ("fieldAliases".equals(n)) {
        fs.fieldAliases = new HashMap<String, Object>();
        JsonUtil.parseHashMap(parser, fs.fieldAliases);
      } else if ("features".equals(n)) {
        // When features is not an array, graphics stays null.
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          fs.graphics = new ArrayList<Graphic>();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            // Once the limit is reached, the remaining elements are skipped rather than read,
            // which keeps the parser aligned. With maxFeatures 2 and five features, two graphics
            // are kept and three are skipped; maxFeatures 0 gives an empty list.
            if (maxFeatures >= 0 && fs.graphics.size() >= maxFeatures) {
              parser.skipChildren();
              continue;
            }
            if (parseAsGraphic) {
              fs.graphics.add(Graphic.fromJson(parser));
            } else {
              fs.graphics.add(JsonUtil.graphicFromJson(parser));
            }
          }
        }
      } else if ("fields".equals(n)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          fs.fields = new ArrayList<Field>();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            Field field = Field.fromJson(parser);
            fs.fields.add(field);
            // field type 80 marks the object id field
            if (Field.esriFieldTypeOID == field.getFieldType()) {
              // If several fields carry this type, the last one wins. A later objectIdFieldName
              // key overwrites it too, so key order decides the final name.
              fs.objectIdFieldName = field.getName();
            }
          }
        }
      } else if ("objectIdFieldName".equals(n)) {
        fs.objectIdFieldName = parser.getText();
      } else if ("objectIds".equalsIgnoreCase(n)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          ArrayList<Integer> aps = new ArrayList<Integer>();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            int x = parser.getIntValue();
            aps.add(new Integer(x));
          }
          
          fs.objectIds = aps.toArray(new Integer[0]);
        }
      } else {
        // An unknown key's value is skipped whole; for a scalar value this moves nothing.
        parser.skipChildren();
      }
    }

    // Aliases are built from the fields only when the JSON carried none, mapping each field name
    // to its alias.
    if (fs.fieldAliases == null && fs.fields != null) {
      fs.fieldAliases = new HashMap<String, Object>();
      for (Field field : fs.fields) {
        fs.fieldAliases.put(field.getName(), field.getAlias());
      }
    }
    // Runs after the whole object is read, because fields and features may appear in either order.
    normalizeFeatureSetData(fs, fs.getFields());
    
    return fs;
  }

  /**
   * Converts attribute values to the types of their fields: values of type 30
   * fields become Double, Integer values of type 50 fields become Long.
   */
  private static void normalizeFeatureSetData(FeatureSet fs, List<Field> fields) {
    if (fs == null || fields == null) {
      return;
    }
    // The array is a copy, but setAttributeValue changes the graphics held by this set.
    Graphic[] graphics = fs.getGraphics();
    if (graphics == null || graphics.length < 1) {
      return;
    }
    for (Field field : fields) {
      if (field.getFieldType() == Field.esriFieldTypeDouble) {
        String name = field.getName();
        for (Graphic graphic : graphics) {
          Object value = graphic.getAttributeValue(name);
          if (value != null && !(value instanceof Double)) {
            // Converts through the value's text: Integer 5 becomes 5.0, and a non-numeric string
            // throws NumberFormatException.
            graphic.setAttributeValue(name, new Double(value.toString()));
          }
        }
      } else if (field.getFieldType() == Field.esriFieldTypeDate) {
        String name = field.getName();
        for (Graphic graphic : graphics) {
          Object value = graphic.getAttributeValue(name);
          // Only Integer values are widened, so Integer 1000 becomes Long 1000; values of other
          // types stay as they are.
          if (value instanceof Integer) {
            graphic.setAttributeValue(name, new Long(value.toString()));
          }
        }
      }
    }
  }

  @Override
  public String toString() {
    // Leaves out fields, object ids and aliases.
    return "FeatureSet [displayFieldName=" + displayFieldName
        + ",\n geometryType=" + geometryType + ", spatialReference="
        + spatialReference + ",\n graphics="
        + Arrays.toString(getGraphics()) + "]";
  }

  /**
   * Returns the Json string
   *
   * @return Json string
   * @throws Exception
   */
  public final static String toJson(FeatureSet fs) throws Exception {
    StringWriter writer = new StringWriter();

    JsonGenerator g = JsonUtil.getJsonGenerator(writer);
    g.writeStartObject();
    if (fs.objectIdFieldName != null) {
      g.writeStringField("objectIdFieldName", fs.objectIdFieldName);
    }
    // Without an explicit type, falls back to the first graphic's geometry type; if that graphic
    // has no geometry, the key is omitted.
    if (fs.getGeometryType() != null) {
      g.writeStringField("geometryType",
          JsonUtil.toGeometryType(fs.getGeometryType()));
    } else if (fs.graphics != null && fs.graphics.size() > 0
        && fs.graphics.get(0).getGeometry() != null) {
      g.writeStringField("geometryType",
          JsonUtil.toGeometryType(fs.graphics.get(0).getGeometry().getType()));
    }
    SpatialReference spatialReference = fs.getSpatialReference();
    if (spatialReference != null) {
      g.writeFieldName("spatialReference");
      g.writeStartObject();
      
      // A positive id is written as wkid; otherwise the well-known text is written instead.
      if (spatialReference.getID() > 0) {
        g.writeNumberField("wkid", spatialReference.getID());  
      } else {
        g.writeStringField("wkt", spatialReference.getText());
      }
      g.writeEndObject();
    }
    if (fs.displayFieldName != null) {
      g.writeStringField("displayFieldName", fs.displayFieldName);
    }
    if (fs.fieldAliases != null && fs.fieldAliases.size() > 0) {
      g.writeFieldName("fieldAliases");
      // Written raw because writeHashMap already returns serialized JSON.
      g.writeRawValue(JsonUtil.writeHashMap(fs.fieldAliases));
    }
    if (fs.fields != null && fs.fields.size() > 0) {
      g.writeArrayFieldStart("fields");
      for (Field field : fs.fields) {
        g.writeRawValue(Field.toJson(field));
      }
      g.writeEndArray();
    }

    if (fs.objectIds != null && fs.objectIds.length > 0) {
      g.writeArrayFieldStart("objectIds");
      for (Integer i : fs.objectIds) {
        g.writeNumber(i.intValue());
      }
      g.writeEndArray();
    }

    if (fs.graphics != null && fs.graphics.size() > 0) {
      g.writeArrayFieldStart("features");
      for (Graphic f : fs.graphics) {
        
        // Every feature is serialized against the set's spatial reference, which may be null.
        String feature_json = JsonUtil.graphicToJson(f, spatialReference);
        
        g.writeRawValue(feature_json);
      }
      g.writeEndArray();
    }

    g.writeEndObject();
    // Closing flushes the generator, so the writer holds the complete text before it is returned.
    g.close();
    return writer.toString();
  }

  private void writeObject(ObjectOutputStream s)
             throws IOException {
    s.defaultWriteObject();

    // Must stay in step with readObject, which reads the map right after the default fields.
    JsonUtil.writeMap(s, fieldAliases);
  }

  private void readObject(ObjectInputStream s)
          throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    
    fieldAliases = JsonUtil.readMap(s);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so fields, object ids and aliases play no part in
    // identity.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
    result = prime * result + ((graphics == null) ? 0 : graphics.hashCode());
    result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
    result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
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
    FeatureSet other = (FeatureSet) obj;
    if (displayFieldName == null) {
      if (other.displayFieldName != null)
        return false;
    } else if (!displayFieldName.equals(other.displayFieldName))
      return false;
    // List equality compares graphics element by element, in order.
    if (graphics == null) {
      if (other.graphics != null)
        return false;
    } else if (!graphics.equals(other.graphics))
      return false;
    if (geometryType == null) {
      if (other.geometryType != null)
        return false;
    } else if (!geometryType.equals(other.geometryType))
      return false;
    if (spatialReference == null) {
      if (other.spatialReference != null)
        return false;
    } else if (!spatialReference.equals(other.spatialReference))
      return false;
    return true;
  }

}
