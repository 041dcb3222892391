package org.achartengine.internal.chart;

import java.io.Serializable;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Stand-in for the chart library's chart: draws itself into a box of a canvas. */
public abstract class a implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Draws the chart into the box at (x, y) of the given size. */
  public abstract void a(Canvas canvas, int x, int y, int width, int height, Paint paint);

  /** The default margins of a chart: top, left, bottom, right. */
  protected int[] getChartMargins() {
    return new int[] { 20, 30, 10, 20 };
  }
}
