package com.esri.android.map.popup;

/** A part of a popup that shows its feature again after a change. */
public interface PopupRefreshable {

  void refresh();
}
