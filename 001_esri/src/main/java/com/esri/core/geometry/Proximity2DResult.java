package com.esri.core.geometry;

/**
 * The result of a proximity search: the coordinate found, the index of its vertex and its
 * distance to the input point.
 */
public class Proximity2DResult {
	private final Point mCoordinate;
	private final int mVertexIndex;
	private final double mDistance;

	Proximity2DResult(Point coordinate, int vertexIndex, double distance) {
		mCoordinate = coordinate;
		mVertexIndex = vertexIndex;
		mDistance = distance;
	}

	public Point getCoordinate() {
		return mCoordinate;
	}

	public int getVertexIndex() {
		return mVertexIndex;
	}

	public double getDistance() {
		return mDistance;
	}

	public boolean isEmpty() {
		return mCoordinate == null || mCoordinate.isEmpty();
	}
}
