package com.esri.android.map.popup;

import java.util.Map;

/** The attributes part of a popup: shows the feature's values and collects edits of them. */
public interface AttributeView {

  void setEditMode(boolean editMode);

  Map<String, Object> getUpdatedAttributes();

  boolean isAttributesUpdated();
}
