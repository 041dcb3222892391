/*
 * Draws each value as a filled slice sweeping its share of 360 degrees inside a centred square 80%
 * of the smaller side, cycling renderer colours; a non-positive total draws nothing.
 */
package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Stand-in for the chart library's pie chart: one slice a value, in the series renderers' colours. */
public class g extends a {

  private static final long serialVersionUID = 1L;

  private final org.achartengine.internal.model.a series;

  private final org.achartengine.internal.renderer.a renderer;

  public g(org.achartengine.internal.model.a series, org.achartengine.internal.renderer.a renderer) {
    this.series = series;
    this.renderer = renderer;
  }

  public org.achartengine.internal.model.a a() {
    return series;
  }

  public org.achartengine.internal.renderer.a b() {
    return renderer;
  }

  @Override
  public void a(Canvas canvas, int x, int y, int width, int height, Paint paint) {
    double total = 0;
    for (int i = 0; i < series.c(); i++) {
      total += series.b(i);
    }
    float size = Math.min(width, height) * 0.8f;
    RectF box = new RectF(x + (width - size) / 2, y + (height - size) / 2, x + (width + size) / 2, y + (height + size) / 2);
    float start = 0;
    paint.setStyle(Paint.Style.FILL);
    for (int i = 0; i < series.c() && total > 0; i++) {
      float sweep = (float) (series.b(i) / total * 360);
      paint.setColor(renderer.a() == 0 ? 0xFF3366CC : renderer.a(i % renderer.a()).color);
      canvas.drawArc(box, start, sweep, true, paint);
      start += sweep;
    }
  }
}
