/*
 * Maps a geoprocessing boolean parameter to and from its request and JSON forms. The value starts
 * false, is sent as the text "true" or "false", and is read back from the current parser token.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;

/** Geoprocessing boolean parameter. */
public class GPBoolean extends GPParameter {
  private static final long serialVersionUID = 1L;
  private boolean value;

  public GPBoolean(String paramName) {
    setParamName(paramName);
    dataType = "GPBoolean";
  }

  public GPBoolean() {
    this("");
  }

  public boolean getValue() {
    return value;
  }

  public void setValue(boolean value) {
    this.value = value;
  }

  @Override
  public String generateValueParams() {
    return String.valueOf(value);
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    value = jp.getValueAsBoolean();
  }
}
