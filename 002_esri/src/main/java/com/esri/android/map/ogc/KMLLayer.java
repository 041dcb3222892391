package com.esri.android.map.ogc;

import com.esri.android.map.GroupLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;

/**
 * A layer of a KML file, its folders as sub-layers. Reading the file through the KML utility
 * service is not written yet (the web map job, issue 15): the layer fails to initialize.
 */
public class KMLLayer extends GroupLayer {

  public KMLLayer(String url, SpatialReference spatialReference, boolean initLayer) {
    setUrl(url);
    setDefaultSpatialReference(spatialReference);
  }

  @Override
  protected void initLayer() {
    changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
  }
}
