package org.achartengine.internal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the chart library's x/y series: a title and points. */
public class h implements Serializable {

  private static final long serialVersionUID = 1L;

  final String title;

  public final List<double[]> points = new ArrayList<double[]>();

  public h(String title) {
    this.title = title;
  }

  public void a(double x, double y) {
    points.add(new double[] { x, y });
  }
}
