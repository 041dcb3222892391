package com.esri.android.map.popup;

/** The look of a popup. */
public interface PopupStyle {

  int getPopupBackgroundColor();

  void setPopupBackgroundColor(int color);
}
