package com.esri.core.tasks.ags.geoprocessing;

/** Geoprocessing raster data layer parameter; the same value form as {@link GPRasterData}. */
public class GPRasterDataLayer extends GPRasterData {
  private static final long serialVersionUID = 1L;

  public GPRasterDataLayer(String paramName) {
    super(paramName);
    dataType = "GPRasterDataLayer";
  }

  public GPRasterDataLayer() {
    this("");
  }
}
