package com.esri.android.map.event;

import java.io.Serializable;

/** Called with the screen point of a long press on the map. */
public interface OnLongPressListener extends Serializable {

  void onLongPress(float x, float y);
}
