package com.esri.android.map.event;

import java.io.Serializable;

/** Called before and after the map zooms by a factor about a screen point. */
public interface OnZoomListener extends Serializable {

  void preAction(float pivotX, float pivotY, double factor);

  void postAction(float pivotX, float pivotY, double factor);
}
