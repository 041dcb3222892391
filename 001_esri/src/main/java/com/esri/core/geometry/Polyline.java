package com.esri.core.geometry;

/**
 * A polyline: one or more paths of connected vertices.
 */
public class Polyline extends MultiPath {
	private static final long serialVersionUID = 1L;

	public Polyline() {
	}

	@Override
	public Type getType() {
		return Type.POLYLINE;
	}
}
