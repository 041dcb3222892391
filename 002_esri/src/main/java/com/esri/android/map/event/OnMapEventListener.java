package com.esri.android.map.event;

/** Marker for the listeners that a {@code MapView} takes when it loads a web map. */
public interface OnMapEventListener {
}
