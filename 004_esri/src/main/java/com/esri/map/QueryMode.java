package com.esri.map;

/**
 * How an {@link ArcGISFeatureLayer} fetches its features.
 */
public enum QueryMode {
	ON_DEMAND, SNAPSHOT, SELECTION_ONLY
}
