/*
 * Common view over different layer kinds that MapTipPopup uses to hit-test a point, fetch the hit
 * feature, and read map tip settings and fields.
 */
package com.esri.core.internal.map;

import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.map.MapTip;

import java.util.Map;

interface LayerMapTipAdapter {
  public long [] getFeatureIDs(int x, int y, int tolerance);
  public MapTip getMapTip();
  public Feature getFeature(long id);
  public String getDisplayField();
  public Map<String, Field> getFields();
}
