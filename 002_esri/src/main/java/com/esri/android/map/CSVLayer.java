package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResourceFetcher;
import com.esri.core.map.Graphic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A feature collection layer of the points of a CSV file: the first line names the columns, two of
 * them hold latitude and longitude in WGS84; values that hold the delimiter, quotes or line breaks
 * are quoted, a quote inside doubled. The file is read from its URL on initialization; the points
 * are kept in the map's spatial reference when the layer is on a map, else in WGS84.
 */
public class CSVLayer extends ArcGISFeatureLayer {

  /** Where the CSV comes from and which columns hold the coordinates. */
  public static class CSVConfig {
    public String columnDelimiter;
    public String url;
    public String latitudeField;
    public String longitudeField;
  }

  private final CSVConfig config;

  public CSVLayer(String layerDefinition, CSVConfig config, boolean initLayer) {
    super(layerDefinition, null, null, null, false);
    this.config = config;
    if (initLayer) {
      ((Layer) this).scheduleInitLayer();
    }
  }

  @Override
  protected void initLayer() {
    List<Graphic> points = new ArrayList<Graphic>();
    SpatialReference wgs84 = SpatialReference.create(4326);
    SpatialReference sr = getSpatialReference() == null ? wgs84 : getSpatialReference();
    try {
      char delimiter = config.columnDelimiter == null || config.columnDelimiter.isEmpty() ? ','
          : config.columnDelimiter.charAt(0);
      List<List<String>> rows = parse(new String(ResourceFetcher.fetch(config.url, null), StandardCharsets.UTF_8),
          delimiter);
      List<String> names = rows.get(0);
      int lat = names.indexOf(config.latitudeField);
      int lon = names.indexOf(config.longitudeField);
      for (List<String> row : rows.subList(1, rows.size())) {
        if (row.size() == names.size()) {
          Map<String, Object> attributes = new LinkedHashMap<String, Object>();
          for (int i = 0; i < row.size(); i++) {
            attributes.put(names.get(i), row.get(i));
          }
          Point point = new Point(Double.parseDouble(row.get(lon)), Double.parseDouble(row.get(lat)));
          points.add(new Graphic(GeometryEngine.project(point, wgs84, sr), null, attributes, null));
        }
      }
    } catch (Exception e) {
      Log.e("ArcGIS", "CSV layer failed: " + config.url, e);
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
      return;
    }
    setDefaultSpatialReference(sr);
    super.initLayer();
    if (getObjectIdField() != null) {
      for (int i = 0; i < points.size(); i++) {
        points.get(i).getAttributes().put(getObjectIdField(), i + 1);
      }
    }
    addGraphics(points.toArray(new Graphic[0]));
  }

  /** The rows of the text, each a list of its values. */
  static List<List<String>> parse(String text, char delimiter) {
    List<List<String>> rows = new ArrayList<List<String>>();
    List<String> row = new ArrayList<String>();
    StringBuilder value = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
          value.append(c);
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          value.append(c);
        }
      } else if (c == '"') {
        quoted = true;
      } else if (c == delimiter) {
        row.add(value.toString().trim());
        value.setLength(0);
      } else if (c == '\n' || c == '\r') {
        if (value.length() > 0 || !row.isEmpty()) {
          row.add(value.toString().trim());
          rows.add(row);
          row = new ArrayList<String>();
          value.setLength(0);
        }
      } else {
        value.append(c);
      }
    }
    if (value.length() > 0 || !row.isEmpty()) {
      row.add(value.toString().trim());
      rows.add(row);
    }
    return rows;
  }
}
