package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener;

/**
 * A graphics layer of the points of a CSV file. Reading the file is not written yet (the web map
 * job, issue 15): the layer fails to initialize.
 */
public class CSVLayer extends GraphicsLayer {

  /** Where the CSV comes from and which columns hold the coordinates. */
  public static class CSVConfig {
    public String columnDelimiter;
    public String url;
    public String latitudeField;
    public String longitudeField;
  }

  public CSVLayer(String content, CSVConfig config, boolean initLayer) {
    super(false);
  }

  @Override
  protected void initLayer() {
    changeStatus(OnStatusChangedListener.STATUS.fromInt(-1001));
  }
}
