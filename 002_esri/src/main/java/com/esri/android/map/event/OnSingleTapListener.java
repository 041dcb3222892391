package com.esri.android.map.event;

import java.io.Serializable;

/** Called with the screen point of a single tap on the map. */
public interface OnSingleTapListener extends Serializable {

  void onSingleTap(float x, float y);
}
