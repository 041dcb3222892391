package com.esri.core.internal.tasks.wms;

/** A layer of a WMS service: its name, title and legend image URL. */
public class WMSLayerInfo {

  private String name;

  private String title;

  private String legendUrl;

  public void setName(String name) {
    this.name = name;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setLegendUrl(String legendUrl) {
    this.legendUrl = legendUrl;
  }
}
