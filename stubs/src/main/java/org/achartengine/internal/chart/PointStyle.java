package org.achartengine.internal.chart;

/** Stand-in for the chart library's point shapes. */
public enum PointStyle {
  POINT, DIAMOND
}
