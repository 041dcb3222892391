/*
 * Wraps a plain string as a geoprocessing parameter of data type GPString; the string is sent to
 * the service unchanged and read back from a JSON string token.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GPString extends GPParameter {
  private static final long serialVersionUID = 1L;
  private String value;

  public GPString(String paramName) {
    setParamName(paramName);
    dataType = "GPString";
  }

  /**
   * Starts with an empty parameter name, to be set later.
   */
  public GPString() {
    this("");
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String generateValueParams() {
    return value;
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    // Any other token, including JSON null, leaves the current value untouched.
    if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
      value = jp.getText();
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  /**
   * Equality and hash use only the value, so two GPStrings with different parameter names but the
   * same value are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    GPString other = (GPString) obj;
    if (value == null) {
      if (other.value != null)
        return false;
    } else if (!value.equals(other.value))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return value;
  }
}
