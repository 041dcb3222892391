/*
 * Walks a native query cursor and turns each JSON record it yields into a GdbFeature bound to the
 * table. The constructor fixes the table, cursor handle and expected feature count. hasNext
 * compares attempts so far against that count, and next delegates to nextFeature, which fetches
 * and parses one record. Parsing keeps the top-level geometry and attributes, skips other keys,
 * then reads the object id from the table's object id field.
 */
package com.esri.core.gdb;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.map.Feature;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class FeatureIterator implements Iterator<Object> {
  private GdbFeatureTable table;
  private long cursor;
  private int featureCount;
  AtomicInteger readCount = new AtomicInteger(0);

  public FeatureIterator(GdbFeatureTable table, long cursor, int featureCount) {
    if (null == table) {
      throw new RuntimeException("table cannot be null");
    }

    // Handles below 1 are rejected, so 0 and negatives fail here.
    if (cursor < 1) {
      throw new RuntimeException("cursor cannot be null");
    }

    if (featureCount < 0) {
      throw new RuntimeException("Number of features can't be less than 0.");
    }

    this.table = table;
    this.cursor = cursor;
    this.featureCount = featureCount;
  }

  public int getFeatureCount() {
    return featureCount;
  }

  @Override
  public boolean hasNext() {
    // With featureCount 3, this is true after zero, one and two reads and false after the third,
    // whether or not those reads parsed.
    return readCount.get() < getFeatureCount();
  }

  public Feature nextFeature() {
    GdbFeature feature = null;

    try {
      String fieldsJson = LocalGDBUtil.nativeQueryNextFeature(cursor);
      JsonParser jsonParser = JsonUtil
          .createParser(fieldsJson);
      // Moves onto the opening brace so the parse loop starts at the first field name.
      jsonParser.nextToken();
      feature = parseFeature(jsonParser, table);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Every attempt is counted. On failure this returns null and the count still advances.
      readCount.incrementAndGet();
    }

    return feature;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  private static GdbFeature parseFeature(JsonParser jsonParser, GdbFeatureTable table)
      throws Exception {
    Geometry geometry = null;
    Map<String, Object> attributes = null;
    long objectId = -1;
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String currentName = jsonParser.getCurrentName();
      jsonParser.nextToken();

      if ("geometry".equals(currentName)) {
        Feature esriFeature = JsonUtil.parseFeature(
            jsonParser);
        geometry = esriFeature.getGeometry();
      } else if ("attributes".equals(currentName)) {
        attributes = new LinkedHashMap<String, Object>();
        JsonUtil.parseAttributes(jsonParser, attributes);
      } else {
        // Skips a whole nested object or array, keeping the loop at the top level.
        jsonParser.skipChildren();
      }
    }

    // Without an attributes key, objectId stays -1, as for new features.
    if (null != attributes) {
      objectId = (Integer) attributes.get(table.getObjectIdField());
    }

    return new GdbFeature(objectId, attributes, geometry, table);
  }

  @Override
  public Object next() {
    return nextFeature();
  }
}
