package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.internal.model.g;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;

/** Stand-in for the chart library's line chart: its points, each a small square. */
public class f extends XYChart {

  private static final long serialVersionUID = 1L;

  public f(g dataset, XYMultipleSeriesRenderer renderer) {
    super(dataset, renderer);
  }

  @Override
  void drawPoint(Canvas canvas, Paint paint, float px, float py, float bottom, float slot) {
    canvas.drawRect(px - 3, py - 3, px + 3, py + 3, paint);
  }
}
