package org.achartengine.internal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart library's category series (no registry serves the library): a title
 * and values, each with a category name.
 */
public class a implements Serializable {

  private static final long serialVersionUID = 1L;

  final String title;

  final List<String> categories = new ArrayList<String>();

  final List<Double> values = new ArrayList<Double>();

  public a(String title) {
    this.title = title;
  }

  /** Adds a value with its category name. */
  public void a(String category, double value) {
    categories.add(category);
    values.add(value);
  }

  /** Adds a value under its position as the category name. */
  public void a(double value) {
    a(String.valueOf(values.size() + 1), value);
  }

  /** The value at an index. */
  public double b(int index) {
    return values.get(index);
  }

  /** The number of values. */
  public int c() {
    return values.size();
  }

  /** The values as an x/y series, x counting from 1. */
  public h d() {
    h series = new h(title);
    for (int i = 0; i < values.size(); i++) {
      series.a(i + 1, values.get(i));
    }
    return series;
  }
}
