package com.esri.android.map;

import android.view.View;
import android.widget.FrameLayout;

/**
 * The map's callout: a view over the map that is shown or hidden, and follows the map when it
 * pans. Its style is a resource id that the app gives.
 */
public class Callout {

  final CalloutView calloutView;

  private int style = -1;

  public Callout(MapView mapView) {
    calloutView = new CalloutView(mapView);
  }

  public void show() {
    calloutView.setVisibility(View.VISIBLE);
    calloutView.pan();
  }

  public void hide() {
    calloutView.setVisibility(View.GONE);
  }

  public boolean isShowing() {
    return calloutView.getVisibility() == View.VISIBLE;
  }

  public void setStyle(int style) {
    this.style = style;
    calloutView.refresh();
  }

  /** The view of the callout, placed in the map view. */
  static class CalloutView extends FrameLayout {

    final MapView mapView;

    CalloutView(MapView mapView) {
      super(mapView.getContext());
      this.mapView = mapView;
      setVisibility(View.GONE);
    }

    /** Keeps the callout at its place on the map after the map moved. */
    void pan() {
      requestLayout();
    }

    void refresh() {
      invalidate();
    }
  }
}
