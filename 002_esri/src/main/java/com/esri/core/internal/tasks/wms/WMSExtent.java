package com.esri.core.internal.tasks.wms;

import com.esri.core.geometry.Envelope;

/** The extent of a WMS service and the version it is written for (1.3.0 swaps axes for some systems). */
public class WMSExtent {

  public static final int VERSION_LEGACY = 0;

  public static final int VERSION_1_3_0 = 1;

  private Envelope envelope;

  private int version;

  public void setEnvelope(Envelope envelope) {
    this.envelope = envelope;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public Envelope getEnvelope() {
    return envelope;
  }
}
