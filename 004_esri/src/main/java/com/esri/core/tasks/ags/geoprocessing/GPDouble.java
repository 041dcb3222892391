/*
 * Holds a geoprocessing double, written with String.valueOf and read with the parser's
 * getValueAsDouble.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;

/** Geoprocessing double parameter. */
public class GPDouble extends GPParameter {
  private static final long serialVersionUID = 1L;
  private double value;

  public GPDouble(String paramName) {
    setParamName(paramName);
    dataType = "GPDouble";
  }

  public GPDouble() {
    this("");
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  @Override
  public String generateValueParams() {
    // Java's double text is used, so 5 becomes "5.0" and 1e10 becomes "1.0E10".
    return String.valueOf(value);
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    value = jp.getValueAsDouble();
  }
}
