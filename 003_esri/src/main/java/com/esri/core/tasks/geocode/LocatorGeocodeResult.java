/*
 * Reads one geocoded location from JSON into its address, point, score and string attributes.
 * fromJson accepts only a value at START_OBJECT and fills the fields through read(). read() takes
 * both the candidate shape and the find shape by reading the nested "feature" object into the same
 * result. readPoint and readStrings are shared with the reverse-geocode and service-info parsers
 * in this package.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A geocoded location: its address, point, score and attributes. Read from an address candidate
 * or batch location ({address, location, score, attributes}) or a find location ({name,
 * feature:{geometry, attributes}}).
 */
public class LocatorGeocodeResult {
  private String address;
  private Point location;
  private double score;
  private Map<String, String> attributes = new LinkedHashMap<String, String>();

  public String getAddress() {
    return address;
  }

  public Point getLocation() {
    return location;
  }

  public double getScore() {
    return score;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public static LocatorGeocodeResult fromJson(JsonParser jp) throws Exception {
    // A non-object value, such as null or a number in the array, is skipped and returned as null.
    // OnlineLocator.candidates drops these nulls.
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      jp.skipChildren();
      return null;
    }
    LocatorGeocodeResult result = new LocatorGeocodeResult();
    result.read(jp);
    return result;
  }

  private void read(JsonParser jp) throws Exception {
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      // This moves the parser onto the value. For a scalar value, skipChildren below does nothing,
      // so the loop stays aligned on field names.
      jp.nextToken();
      if ("address".equals(key) || "name".equals(key)) {
        address = jp.getText();
      } else if ("location".equals(key) || "geometry".equals(key)) {
        location = readPoint(jp);
      } else if ("score".equals(key)) {
        score = jp.getValueAsDouble();
      } else if ("attributes".equals(key)) {
        attributes = readStrings(jp);
        // The attributes' "Score" overrides the top-level score when it is read later. For
        // example, {"score":90,"attributes":{"Score":"85"}} gives 85, and with the two fields in
        // reverse order it gives 90. A "Score" that is null or not numeric makes parseDouble
        // throw.
        if (attributes.containsKey("Score")) {
          score = Double.parseDouble(attributes.get("Score"));
        }
      } else if ("feature".equals(key)) {
        // Recursing fills this same result from the feature's geometry and attributes. The
        // recursion returns at the feature's END_OBJECT, and the outer loop then continues.
        read(jp);
      } else {
        jp.skipChildren();
      }
    }
  }

  /** Reads {"x":..,"y":..} at its START_OBJECT. */
  static Point readPoint(JsonParser jp) throws Exception {
    // A missing x or y stays NaN in the point. Any spatialReference key is skipped, so the point
    // carries only coordinates.
    double x = Double.NaN, y = Double.NaN;
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if ("x".equals(key)) {
        x = jp.getValueAsDouble();
      } else if ("y".equals(key)) {
        y = jp.getValueAsDouble();
      } else {
        jp.skipChildren();
      }
    }
    return new Point(x, y);
  }

  /** Reads a flat object of scalars as strings, at its START_OBJECT. */
  static Map<String, String> readStrings(JsonParser jp) throws Exception {
    Map<String, String> map = new LinkedHashMap<String, String>();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      JsonToken t = jp.nextToken();
      // Nested objects and arrays are skipped and left out of the map. Numbers and booleans are
      // kept as their text, and JSON null is kept as a null value under its key.
      if (t == JsonToken.START_OBJECT || t == JsonToken.START_ARRAY) {
        jp.skipChildren();
      } else {
        map.put(key, t == JsonToken.VALUE_NULL ? null : jp.getText());
      }
    }
    return map;
  }
}
