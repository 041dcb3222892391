package com.esri.android.map.popup;

/** A part of a popup whose edited values can be checked. */
public interface PopupValid {

  boolean isValid();
}
