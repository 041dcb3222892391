package com.esri.android.map.event;

import java.io.Serializable;

/** Called around the steps of a two-finger pinch, with the scale factor so far. */
public interface OnPinchListener extends Serializable {

  void prePointersDown(float x1, float y1, float x2, float y2, double factor);

  void postPointersDown(float x1, float y1, float x2, float y2, double factor);

  void prePointersMove(float x1, float y1, float x2, float y2, double factor);

  void postPointersMove(float x1, float y1, float x2, float y2, double factor);

  void prePointersUp(float x1, float y1, float x2, float y2, double factor);

  void postPointersUp(float x1, float y1, float x2, float y2, double factor);
}
