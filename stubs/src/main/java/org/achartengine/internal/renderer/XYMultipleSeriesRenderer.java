package org.achartengine.internal.renderer;

import java.util.HashMap;
import java.util.Map;

import android.graphics.Paint;

/**
 * Stand-in for the chart library's renderer of x/y charts: orientation, axis ranges, bar spacing,
 * x labels and axis colours.
 */
public class XYMultipleSeriesRenderer extends a {

  private static final long serialVersionUID = 1L;

  public enum Orientation {
    HORIZONTAL, VERTICAL
  }

  public Orientation orientation = Orientation.HORIZONTAL;

  public double xMin, xMax, yMin, yMax, barSpacing;

  public final Map<Double, String> xLabels = new HashMap<Double, String>();

  public int axesColor = 0xFF000000;

  public boolean zoomEnabled = true;

  public float pointSize = 3, axisTitleTextSize = 10;

  public int xLabelCount = 5, yLabelCount = 5;

  public void a(Orientation orientation) {
    this.orientation = orientation;
  }

  /** Whether the chart zooms and pans. */
  public void i(boolean enabled) {
    zoomEnabled = enabled;
  }

  public void e(double barSpacing) {
    this.barSpacing = barSpacing;
  }

  /** The alignment of the x labels (drawn centred here). */
  public void a(Paint.Align align) {
  }

  /** The alignment of the y labels (drawn at the left here). */
  public void b(Paint.Align align) {
  }

  /** A text label at an x value. */
  public void b(double x, String label) {
    xLabels.put(x, label);
  }

  public void a(double xMin) {
    this.xMin = xMin;
  }

  public void b(double xMax) {
    this.xMax = xMax;
  }

  public void c(double yMin) {
    this.yMin = yMin;
  }

  public void d(double yMax) {
    this.yMax = yMax;
  }

  /** The colour of the axes. */
  public void c(int color) {
    axesColor = color;
  }

  /** The number of x labels drawn. */
  public void f(int count) {
    xLabelCount = count;
  }

  /** The number of y labels drawn. */
  public void g(int count) {
    yLabelCount = count;
  }

  public void j(float pointSize) {
    this.pointSize = pointSize;
  }

  public void e(float axisTitleTextSize) {
    this.axisTitleTextSize = axisTitleTextSize;
  }
}
