package com.esri.android.map.popup;

/** A part of a popup that switches between viewing and editing. */
public interface PopupEditable {

  void setEditMode(boolean editMode);
}
