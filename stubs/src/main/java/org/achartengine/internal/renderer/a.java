package org.achartengine.internal.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Typeface;

/**
 * Stand-in for the chart library's renderer of a whole chart: margins, label size, font and
 * colour, legend shown or not, and one renderer per series.
 */
public class a implements Serializable {

  private static final long serialVersionUID = 1L;

  public int[] margins = { 20, 30, 10, 20 };

  public float textSize = 10;

  public transient Typeface typeface = Typeface.DEFAULT;

  public int labelColor = 0xFF000000;

  public boolean showLegend = true;

  public final List<b> renderers = new ArrayList<b>();

  /** Top, left, bottom and right margins in pixels. */
  public void a(int[] margins) {
    this.margins = margins;
  }

  /** Whether the legend is drawn. */
  public void f(boolean showLegend) {
    this.showLegend = showLegend;
  }

  public void a(float textSize) {
    this.textSize = textSize;
  }

  public void a(Typeface family, int style) {
    typeface = Typeface.create(family, style);
  }

  /** The colour of the labels. */
  public void d(int color) {
    labelColor = color;
  }

  public int a() {
    return renderers.size();
  }

  public b a(int index) {
    return renderers.get(index);
  }

  public void a(b renderer) {
    renderers.add(renderer);
  }

  public void b(b renderer) {
    renderers.remove(renderer);
  }
}
