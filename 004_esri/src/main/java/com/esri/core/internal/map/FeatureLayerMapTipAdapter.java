/*
 * Adapts a FeatureLayer to the map tip lookup contract. Hit-testing and the map tip are taken
 * straight from the layer, and features are fetched by ID from its feature table. Field metadata
 * is read once, at construction, into a map keyed by lower-cased field name.
 */
package com.esri.core.internal.map;

import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.table.TableException;
import com.esri.map.FeatureLayer;
import com.esri.map.MapTip;

import java.util.HashMap;
import java.util.Map;

class FeatureLayerMapTipAdapter implements LayerMapTipAdapter {
  private FeatureLayer featureLayer;
  private Map<String, Field> fieldMap;
  
  public FeatureLayerMapTipAdapter(FeatureLayer featureLayer) {
    this.fieldMap = new HashMap<String, Field>();
    this.featureLayer = featureLayer;
    // Keys are lower-cased so that lookups need not match the table's casing; a field whose name
    // differs from an earlier one only by case replaces it.
    for (Field f: featureLayer.getFeatureTable().getFields())
      this.fieldMap.put(f.getName().toLowerCase(), f);
  }

  @Override
  public long [] getFeatureIDs(int x, int y, int tolerance) {
    return featureLayer.getFeatureIDs(x, y, tolerance);
  }

  @Override
  public MapTip getMapTip() {
    return featureLayer.getMapTip();
  }

  @Override
  public Feature getFeature(long id) {
    Feature feature = null;
    try {
      feature = featureLayer.getFeatureTable().getFeature(id);
    } catch (TableException e) {
      e.printStackTrace();
    }
    return feature;
  }

  @Override
  public String getDisplayField() {
    String displayField = null;
    // Only geodatabase tables supply a display field; any other table yields null.
    if (featureLayer.getFeatureTable() instanceof GeodatabaseFeatureTable)
      displayField = ((GeodatabaseFeatureTable) featureLayer.getFeatureTable()).getDisplayField();
    return displayField;
  }

  @Override
  public Map<String, Field> getFields() {
    return fieldMap;
  }
  
}
