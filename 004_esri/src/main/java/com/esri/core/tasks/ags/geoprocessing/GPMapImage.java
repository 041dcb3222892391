/*
 * Reads a map image result into its link, pixel size, scale, extent and spatial reference. The
 * fields have only getters and are filled by fromJson, which accepts the members either directly
 * or wrapped under mapImage. For writing, only the href is sent as the value.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Geoprocessing map image: a job output drawn by the service,
 * {"href":..,"width":..,"height":..,"extent":{..},"scale":..}, or that object under "mapImage".
 */
public class GPMapImage extends GPParameter {
  private static final long serialVersionUID = 1L;
  private String href;
  private int width;
  private int height;
  private double scale;
  private Envelope extent;
  private SpatialReference spatialReference;

  public GPMapImage(String paramName) {
    setParamName(paramName);
    dataType = "GPMapImage";
  }

  public GPMapImage() {
    this("");
  }

  public String getHref() {
    return href;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public double getScale() {
    return scale;
  }

  public Envelope getExtent() {
    return extent;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  @Override
  public String generateValueParams() {
    return href;
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    // Expects the parser on START_OBJECT. Members absent from the JSON keep their earlier values.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      if ("mapImage".equals(key)) {
        // The recursion reads the inner object with this same loop and returns at its closing
        // brace, after which the outer loop continues with the next outer member. Members at both
        // levels fill the same fields, so the one read last wins.
        fromJson(jp);
      } else if ("href".equals(key)) {
        href = jp.getText();
      } else if ("width".equals(key)) {
        width = jp.getValueAsInt();
      } else if ("height".equals(key)) {
        height = jp.getValueAsInt();
      } else if ("scale".equals(key)) {
        scale = jp.getValueAsDouble();
      } else if ("extent".equals(key)) {
        // The extent JSON carries its own spatial reference, which is kept separately because the
        // Envelope holds only coordinates. The cast expects the extent to parse as an envelope.
        MapGeometry mg = GeometryEngine.jsonToGeometry(jp);
        extent = (Envelope) mg.getGeometry();
        spatialReference = mg.getSpatialReference();
      } else {
        jp.skipChildren();
      }
    }
  }
}
