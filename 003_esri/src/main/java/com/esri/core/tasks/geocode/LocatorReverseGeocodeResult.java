/*
 * Reads a reverse-geocode answer into its address fields, its point and the point's spatial
 * reference. The address object is read as flat strings through LocatorGeocodeResult.readStrings,
 * and the location object is read inline. Other top-level keys and their contents are skipped.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** The address found at a location: {"address":{field:value..},"location":{x,y,spatialReference}}. */
public class LocatorReverseGeocodeResult {
  private Map<String, String> addressFields = new LinkedHashMap<String, String>();
  private Point location;
  private SpatialReference spatialReference;

  public Map<String, String> getAddressFields() {
    return addressFields;
  }

  public Point getLocation() {
    return location;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public static LocatorReverseGeocodeResult fromJson(JsonParser jp) throws Exception {
    // When the parser has not started yet, this step moves it onto the opening object, so the loop
    // below reads field names. When the parser is already on the object, it is used as it is.
    if (jp.getCurrentToken() == null) {
      jp.nextToken();
    }
    LocatorReverseGeocodeResult result = new LocatorReverseGeocodeResult();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if ("address".equals(key)) {
        result.addressFields = LocatorGeocodeResult.readStrings(jp);
      } else if ("location".equals(key)) {
        double x = Double.NaN, y = Double.NaN;
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          String k = jp.getCurrentName();
          jp.nextToken();
          if ("x".equals(k)) {
            x = jp.getValueAsDouble();
          } else if ("y".equals(k)) {
            y = jp.getValueAsDouble();
          } else if ("spatialReference".equals(k)) {
            // The spatial reference is kept on the result rather than on the point, and it may
            // come before or after x and y.
            result.spatialReference = SpatialReference.fromJson(jp);
          } else {
            jp.skipChildren();
          }
        }
        // The point is built only after the whole location object has been read. A missing
        // coordinate stays NaN.
        result.location = new Point(x, y);
      } else {
        jp.skipChildren();
      }
    }
    return result;
  }
}
