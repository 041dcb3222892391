/*
 * Builds a WMS layer on top of the dynamic image layer. The constructor stores the request options
 * and may queue initialization on the service executor. initLayer takes the spatial reference and
 * full extent from the service info before handing off to DynamicLayer's native setup. getImage
 * then makes each GetMap request with those stored values.
 */
package com.esri.android.map.ogc;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.wms.WmsMapParameters;
import com.esri.core.internal.tasks.ogc.wms.WmsMapTask;
import com.esri.core.internal.tasks.wms.WMSServiceInfo;

/**
 * A layer of a WMS service's map images (GetMap). A web map gives it what it knows of the service
 * (version, map URL, WGS84 extent, coordinate systems) as its service info; the layer draws in the
 * spatial reference it is given, else in the first one that the service lists.
 */
public class WMSLayer extends DynamicLayer {

  private final boolean transparent;
  private final String[] visibleLayers;
  private final String imageFormat;

  public WMSLayer(String url, SpatialReference spatialReference, boolean transparent, String[] visibleLayers,
      String imageFormat, boolean initLayer) {
    super(url);
    setDefaultSpatialReference(spatialReference);
    this.transparent = transparent;
    this.visibleLayers = visibleLayers;
    // A null format falls back to PNG, so every GetMap request names a format.
    this.imageFormat = imageFormat == null ? "image/png" : imageFormat;
    if (initLayer) {
      getServiceExecutor().submit(new Runnable() {
        public void run() {
          initLayer();
        }
      });
    }
  }

  @Override
  protected void initLayer() {
    if (nativeHandle == 0) {
      nativeHandle = create();
    }
    WMSServiceInfo info = (WMSServiceInfo) serviceInfo;
    // The service's first coordinate system is used only when no reference was given and it starts
    // with "EPSG:" in any case; for example "epsg:3857" becomes wkid 3857. Any other first entry
    // is passed over.
    if (info != null && getDefaultSpatialReference() == null && info.getSpatialReferences() != null
        && !info.getSpatialReferences().isEmpty()
        && info.getSpatialReferences().get(0).regionMatches(true, 0, "EPSG:", 0, "EPSG:".length())) {
      setDefaultSpatialReference(SpatialReference.create(Integer.parseInt(info.getSpatialReferences().get(0)
          .substring("EPSG:".length()))));
    }
    if (info != null && info.getExtent() != null && info.getExtent().getEnvelope() != null
        && getDefaultSpatialReference() != null) {
      // The service extent is taken as WGS84 (4326) and projected into the layer's reference.
      // DynamicLayer.initLayer later needs this extent non-empty to succeed.
      setFullExtent((Envelope) GeometryEngine.project(info.getExtent().getEnvelope(), SpatialReference.create(4326),
          getDefaultSpatialReference()));
    }
    // Without service info the status is fromInt(-1001), which has no constant of its own and is
    // above -4000, so it falls to INITIALIZATION_FAILED.
    if (info == null) {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
    } else {
      super.initLayer();
    }
  }

  @Override
  protected byte[] getImage(int width, int height, Envelope extent) throws Exception {
    WMSServiceInfo info = (WMSServiceInfo) serviceInfo;
    // The CRS is rebuilt from the wkid, so this relies on a default reference set by the
    // constructor or by initLayer.
    String crs = "EPSG:" + getDefaultSpatialReference().getID();
    // The map URL from the service info is used when present; otherwise the layer's own URL is.
    return new WmsMapTask(new WmsMapParameters(info.getVersion(), visibleLayers, crs, extent, width, height,
        imageFormat, transparent), info.getMapUrl() == null ? getUrl() : info.getMapUrl(), getCredentials()).execute();
  }
}
