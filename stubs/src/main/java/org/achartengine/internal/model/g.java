package org.achartengine.internal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the chart library's set of x/y series. */
public class g implements Serializable {

  private static final long serialVersionUID = 1L;

  public final List<h> series = new ArrayList<h>();

  public void a(h xySeries) {
    series.add(xySeries);
  }
}
