/*
 * Holds what a web map gives for one WMS service: its version, map URL, extent, spatial reference
 * codes as strings, and its layers. Each setter stores the value it gets and each getter returns
 * it, with no checks. The lists are kept as the same references the caller passed, so later
 * changes to those lists show through the getters.
 */
package com.esri.core.internal.tasks.wms;

import java.util.List;

/** What a web map says of a WMS service: version, map URL, extent, coordinate systems, layers. */
public class WMSServiceInfo {

  private String version;

  private String mapUrl;

  private WMSExtent extent;

  private List<String> spatialReferences;

  private List<WMSLayerInfo> layers;

  public void setVersion(String version) {
    this.version = version;
  }

  public void setMapUrl(String mapUrl) {
    this.mapUrl = mapUrl;
  }

  public void setExtent(WMSExtent extent) {
    this.extent = extent;
  }

  public void setSpatialReferences(List<String> spatialReferences) {
    this.spatialReferences = spatialReferences;
  }

  public void setLayers(List<WMSLayerInfo> layers) {
    this.layers = layers;
  }

  public String getVersion() {
    return version;
  }

  public String getMapUrl() {
    return mapUrl;
  }

  public WMSExtent getExtent() {
    return extent;
  }

  public List<String> getSpatialReferences() {
    return spatialReferences;
  }

  public List<WMSLayerInfo> getLayers() {
    return layers;
  }
}
