/*
 * Holds features of one geometry type as a Graphic list and keeps the inherited feature set in
 * step with that list. For writing, generateValueParams copies the list into a new FeatureSet
 * before the parent serializes it. For reading, fromJson lets the parent parse the feature set,
 * then refills the list and takes the geometry type from it.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;

/** Geoprocessing feature record set parameter: features of one geometry type. */
public class GPFeatureRecordSetLayer extends GPRecordSet {
  private static final long serialVersionUID = 1L;
  private Geometry.Type geometryType;
  private final List<Graphic> graphics = new ArrayList<Graphic>();

  public GPFeatureRecordSetLayer(String paramName) {
    super(paramName);
    dataType = "GPFeatureRecordSetLayer";
  }

  public GPFeatureRecordSetLayer() {
    this("");
  }

  public Geometry.Type getGeometryType() {
    return geometryType;
  }

  public void setGeometryType(Geometry.Type geometryType) {
    this.geometryType = geometryType;
  }

  public void addGraphic(Graphic graphic) {
    graphics.add(graphic);
  }

  public List<Graphic> getGraphics() {
    return graphics;
  }

  @Override
  public String generateValueParams() throws Exception {
    FeatureSet fs = new FeatureSet();
    // A new FeatureSet is built on every call, so graphics added after an earlier call are
    // included.
    fs.setGraphics(graphics.toArray(new Graphic[0]));
    setFeatureSet(fs);
    return super.generateValueParams();
  }

  @Override
  public void fromJson(JsonParser jp) throws Exception {
    super.fromJson(jp);
    // Clearing first keeps graphics from an earlier parse or from addGraphic out of the new
    // result.
    graphics.clear();
    if (getFeatureSet().getGraphics() != null) {
      graphics.addAll(Arrays.asList(getFeatureSet().getGraphics()));
    }
    geometryType = getFeatureSet().getGeometryType();
  }
}
