package org.achartengine.internal.renderer;

import org.achartengine.internal.chart.PointStyle;

/** Stand-in for the chart library's renderer of an x/y series: points drawn and their shape. */
public class c extends b {

  private static final long serialVersionUID = 1L;

  boolean fillPoints;

  PointStyle pointStyle = PointStyle.POINT;

  public void b(boolean fillPoints) {
    this.fillPoints = fillPoints;
  }

  public void a(PointStyle pointStyle) {
    this.pointStyle = pointStyle;
  }
}
