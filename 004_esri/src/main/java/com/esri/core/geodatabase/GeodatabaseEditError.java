package com.esri.core.geodatabase;

import com.esri.core.map.FeatureEditError;

/**
 * An edit that the feature service refused: the feature's object id and the service's error.
 */
public class GeodatabaseEditError {
	private final long objectId;
	private final FeatureEditError error;

	GeodatabaseEditError(long objectId, FeatureEditError error) {
		this.objectId = objectId;
		this.error = error;
	}
}
