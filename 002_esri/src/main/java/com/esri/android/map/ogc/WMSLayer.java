package com.esri.android.map.ogc;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * A layer of a WMS service's map images. Asking the service for them is not written yet (the web
 * map job, issue 15): the layer fails to initialize.
 */
public class WMSLayer extends DynamicLayer {

  public WMSLayer(String url, SpatialReference spatialReference, boolean transparent, String[] visibleLayers,
      String imageFormat, boolean initLayer) {
    super(url);
    setDefaultSpatialReference(spatialReference);
  }

  @Override
  protected void initLayer() {
    changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
  }

  @Override
  protected byte[] getImage(int width, int height, Envelope extent) {
    return null;
  }
}
