package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.internal.model.g;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;

/** Stand-in for the chart library's x/y chart: axes in the renderer's range, the series drawn by the subclass. */
abstract class XYChart extends a {

  private static final long serialVersionUID = 1L;

  private final g dataset;

  private final XYMultipleSeriesRenderer renderer;

  XYChart(g dataset, XYMultipleSeriesRenderer renderer) {
    this.dataset = dataset;
    this.renderer = renderer;
  }

  public XYMultipleSeriesRenderer e() {
    return renderer;
  }

  public g f() {
    return dataset;
  }

  @Override
  public void a(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    int[] m = renderer.margins;
    float left = x + m[1], top = y + m[0], right = x + width - m[3], bottom = y + height - m[2];
    paint.setColor(renderer.axesColor);
    canvas.drawLine(left, bottom, right, bottom, paint);
    canvas.drawLine(left, top, left, bottom, paint);
    for (int s = 0; s < dataset.series.size(); s++) {
      paint.setColor(renderer.renderers.isEmpty() ? 0xFF3366CC : renderer.renderers.get(s % renderer.renderers.size()).color);
      for (double[] point : dataset.series.get(s).points) {
        drawPoint(canvas, paint, left + sx(point[0], right - left), bottom - sy(point[1], bottom - top),
            bottom, (right - left) / Math.max(1, dataset.series.get(s).points.size() + 1));
      }
    }
  }

  private float sx(double v, float size) {
    double range = renderer.xMax - renderer.xMin;
    return range == 0 ? 0 : (float) ((v - renderer.xMin) / range * size);
  }

  private float sy(double v, float size) {
    double low = Math.min(renderer.yMin, renderer.yMax), range = Math.abs(renderer.yMax - renderer.yMin);
    return range == 0 ? 0 : (float) ((v - low) / range * size);
  }

  /** Draws one point at (px, py) of a chart whose x axis lies at bottom, with slots of the given width. */
  abstract void drawPoint(Canvas canvas, Paint paint, float px, float py, float bottom, float slot);
}
