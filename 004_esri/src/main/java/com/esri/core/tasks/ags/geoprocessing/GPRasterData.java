/*
 * Holds a raster reference as a url and a format, and writes them as a two-member JSON object.
 * fromJson reads them back and skips any other members.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/** Geoprocessing raster data parameter: {"url":..,"format":..}. */
public class GPRasterData extends GPParameter {
  private static final long serialVersionUID = 1L;
  private String url;
  private String format;

  public GPRasterData(String paramName) {
    setParamName(paramName);
    dataType = "GPRasterData";
  }

  public GPRasterData() {
    this("");
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  @Override
  public String generateValueParams() throws Exception {
    // MAPPER.writeValueAsString quotes and escapes each string and writes null as a bare null. So
    // url a/b.tif with no format gives {"url":"a/b.tif","format":null}.
    return "{\"url\":" + MAPPER.writeValueAsString(url) + ",\"format\":"
        + MAPPER.writeValueAsString(format) + "}";
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    // Expects the parser on START_OBJECT. Members absent from the JSON keep their previous values.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if ("url".equals(key)) {
        url = jp.getText();
      } else if ("format".equals(key)) {
        format = jp.getText();
      } else {
        jp.skipChildren();
      }
    }
  }
}
