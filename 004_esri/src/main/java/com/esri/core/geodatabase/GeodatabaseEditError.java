package com.esri.core.geodatabase;

/**
 * An edit that the feature service refused.
 */
public class GeodatabaseEditError {

	GeodatabaseEditError() {
	}
}
