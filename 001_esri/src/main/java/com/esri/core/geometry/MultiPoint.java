/*
 * Keeps points in insertion order, and each add stores a new Point built from the coordinates it
 * is given.
 */
package com.esri.core.geometry;

/**
 * An ordered collection of points.
 */
public class MultiPoint extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	public MultiPoint() {
	}

	public void add(double x, double y) {
		mPoints.add(new Point(x, y));
	}

	public void add(Point p) {
		add(p.getX(), p.getY());
	}

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}

	@Override
	public Geometry copy() {
		MultiPoint mp = new MultiPoint();
		// Going through add rebuilds every point, so the copy shares no Point with this one.
		for (Point p : mPoints)
			mp.add(p);
		return mp;
	}
}
