/*
 * Maps a geoprocessing data file parameter to and from the object {"url": ...}. When reading, only
 * the url key is kept, and any nested value under other keys is skipped.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** Geoprocessing data file parameter: {"url":..}. */
public class GPDataFile extends GPParameter {
  private static final long serialVersionUID = 1L;
  private String url;

  public GPDataFile(String paramName) {
    setParamName(paramName);
    dataType = "GPDataFile";
  }

  public GPDataFile() {
    this("");
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public String generateValueParams() throws Exception {
    // MAPPER writes the URL as a quoted, escaped JSON string.
    return "{\"url\":" + MAPPER.writeValueAsString(url) + "}";
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    // The loop expects the parser to sit on the object's start token and stops at its matching
    // end. skipChildren consumes an unknown key's nested object or array, so its inner END_OBJECT
    // cannot end the loop early.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if ("url".equals(key)) {
        url = jp.getText();
      } else {
        jp.skipChildren();
      }
    }
  }
}
