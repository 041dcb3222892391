/*
 * Adapts a GraphicsLayer to the map tip lookup contract. Its int graphic IDs are widened to long
 * for hit-testing and narrowed back to int when a graphic is fetched as a Feature. Field metadata
 * and a display field exist only when the layer is an ArcGISFeatureLayer. For a plain graphics
 * layer the field map stays empty and the display field is null.
 */
package com.esri.core.internal.map;

import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.map.ArcGISFeatureLayer;
import com.esri.map.GraphicsLayer;
import com.esri.map.MapTip;

import java.util.HashMap;
import java.util.Map;

class GraphicsLayerMapTipAdapter implements LayerMapTipAdapter {
  private GraphicsLayer graphicsLayer;
  private Map<String, Field> fieldMap;

  public GraphicsLayerMapTipAdapter(GraphicsLayer graphicsLayer) {
    this.fieldMap = new HashMap<String, Field>();
    this.graphicsLayer = graphicsLayer;
    // Plain graphics layers carry no field list, so the map is filled only for an
    // ArcGISFeatureLayer.
    if (graphicsLayer instanceof ArcGISFeatureLayer) {
      ArcGISFeatureLayer agsFeatureLayer = (ArcGISFeatureLayer) graphicsLayer;
      for (Field f: agsFeatureLayer.getFields())
        this.fieldMap.put(f.getName().toLowerCase(), f);
    }
  }

  @Override
  public long[] getFeatureIDs(int x, int y, int tolerance) {
    int [] ids = graphicsLayer.getGraphicIDs(x, y, tolerance);
    // A null hit result becomes an empty array, so callers need only check the length.
    long [] featureIDs = (ids == null) ? new long[0] : new long[ids.length];
    if (ids != null) {
      for (int i = 0; i < ids.length; i++)
        featureIDs[i] = ids[i];
    }
    return featureIDs;
  }

  @Override
  public MapTip getMapTip() {
    return graphicsLayer.getMapTip();
  }

  @Override
  public Feature getFeature(long id) {
    // Reverses the int-to-long widening done in getFeatureIDs.
    return graphicsLayer.getGraphic((int)id);
  }

  @Override
  public String getDisplayField() {
    String displayField = null;
    if (graphicsLayer instanceof ArcGISFeatureLayer)
      displayField = ((ArcGISFeatureLayer) graphicsLayer).getDisplayField();
    return displayField;
  }

  @Override
  public Map<String, Field> getFields() {
    return fieldMap;
  }

}
