/*
 * Holds the vertex list that subclasses fill. Reads return copies, while the envelope and the
 * transformation walk every stored vertex in list order.
 */
package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * Base of MultiPoint and MultiPath: an ordered list of vertices.
 */
abstract class MultiVertexGeometry extends Geometry {
	private static final long serialVersionUID = 1L;

	final ArrayList<Point> mPoints = new ArrayList<Point>();

	/**
	 * A copy is returned, so a caller cannot change a stored vertex through it.
	 */
	public Point getPoint(int index) {
		return (Point) mPoints.get(index).copy();
	}

	public int getPointCount() {
		return mPoints.size();
	}

	@Override
	public boolean isEmpty() {
		return mPoints.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		// Resetting first means an empty list leaves an empty envelope; after that, each vertex is
		// merged in.
		env.setEmpty();
		for (Point p : mPoints)
			env.merge(p.getX(), p.getY());
	}

	@Override
	public void applyTransformation(Transformation2D transform) {
		for (Point p : mPoints)
			p.applyTransformation(transform);
	}
}
