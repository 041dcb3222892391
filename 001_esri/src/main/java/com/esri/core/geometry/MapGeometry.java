/*
 * Pairs a geometry with its spatial reference in one serializable holder. The constructor and
 * setters store the values as given, and the getters return them as they are, with no check.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A geometry together with its spatial reference.
 */
public class MapGeometry implements Serializable {
	private static final long serialVersionUID = 1L;

	private Geometry mGeometry;
	private SpatialReference mSpatialReference;

	public MapGeometry(Geometry geometry, SpatialReference sr) {
		mGeometry = geometry;
		mSpatialReference = sr;
	}

	public Geometry getGeometry() {
		return mGeometry;
	}

	public void setGeometry(Geometry geometry) {
		mGeometry = geometry;
	}

	public SpatialReference getSpatialReference() {
		return mSpatialReference;
	}

	public void setSpatialReference(SpatialReference sr) {
		mSpatialReference = sr;
	}
}
