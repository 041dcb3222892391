/*
 * Holds a geoprocessing long integer, written as decimal text and read through the parser's
 * getValueAsLong.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;

/** Geoprocessing long integer parameter. */
public class GPLong extends GPParameter {
  private static final long serialVersionUID = 1L;
  private long value;

  public GPLong(String paramName) {
    setParamName(paramName);
    dataType = "GPLong";
  }

  public GPLong() {
    this("");
  }

  public long getValue() {
    return value;
  }

  public void setValue(long value) {
    this.value = value;
  }

  @Override
  public String generateValueParams() {
    // Plain decimal text, so -42 gives "-42".
    return String.valueOf(value);
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    value = jp.getValueAsLong();
  }
}
