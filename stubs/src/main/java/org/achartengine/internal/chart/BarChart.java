/*
 * Draws each point as a bar between the x axis and its value.
 */
package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.internal.model.g;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;

/** Stand-in for the chart library's bar chart: one bar a value. */
public class BarChart extends XYChart {

  private static final long serialVersionUID = 1L;

  public enum Type {
    DEFAULT
  }

  public BarChart(g dataset, XYMultipleSeriesRenderer renderer, Type type) {
    super(dataset, renderer);
  }

  @Override
  void drawPoint(Canvas canvas, Paint paint, float px, float py, float bottom, float slot) {
    canvas.drawRect(px - slot / 3, Math.min(py, bottom), px + slot / 3, Math.max(py, bottom), paint);
  }
}
