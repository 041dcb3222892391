package org.achartengine.internal.renderer;

import java.io.Serializable;

/** Stand-in for the chart library's renderer of one series: its colour and gradient end colour. */
public class b implements Serializable {

  private static final long serialVersionUID = 1L;

  public int color = 0xFF0000FF;

  int endColor;

  /** The series colour. */
  public void b(int color) {
    this.color = color;
  }

  /** The colour that the series' fill fades to. */
  public void a(int endColor) {
    this.endColor = endColor;
  }
}
