package com.esri.core.geometry;

/**
 * A polygon: its paths are rings, closed without repeating the first vertex.
 */
public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	public Polygon() {
	}

	@Override
	public Type getType() {
		return Type.POLYGON;
	}
}
