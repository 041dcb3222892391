/*
 * Holds a distance with a units name and writes them as a linear unit JSON object. fromJson reads
 * the same two members back and skips any others.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** Geoprocessing linear unit parameter: {"distance":5,"units":"esriMeters"}. */
public class GPLinearUnit extends GPParameter {
  private static final long serialVersionUID = 1L;
  private double distance;
  private String units;

  public GPLinearUnit(String paramName) {
    setParamName(paramName);
    dataType = "GPLinearUnit";
  }

  public GPLinearUnit() {
    this("");
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  public String getUnits() {
    return units;
  }

  public void setUnits(String units) {
    this.units = units;
  }

  @Override
  public String generateValueParams() {
    // Built by concatenation with Java's double text, so distance 5 with units esriMeters gives
    // {"distance":5.0,"units":"esriMeters"}.
    return "{\"distance\":" + distance + ",\"units\":\"" + units + "\"}";
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    // Expects the parser on the object's START_OBJECT. Members absent from the JSON keep their
    // earlier values.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if ("distance".equals(key)) {
        distance = jp.getValueAsDouble();
      } else if ("units".equals(key)) {
        units = jp.getText();
      } else {
        jp.skipChildren();
      }
    }
  }
}
