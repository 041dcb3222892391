package com.esri.android.map.event;

import java.io.Serializable;

/** Called around each pointer move of a pan and when the pointer is lifted. */
public interface OnPanListener extends Serializable {

  void prePointerMove(float fromX, float fromY, float toX, float toY);

  void postPointerMove(float fromX, float fromY, float toX, float toY);

  void prePointerUp(float fromX, float fromY, float toX, float toY);

  void postPointerUp(float fromX, float fromY, float toX, float toY);
}
