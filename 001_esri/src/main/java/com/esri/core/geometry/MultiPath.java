package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * Base of Polyline and Polygon: an ordered list of vertices split into paths.
 */
public abstract class MultiPath extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	/** Index of the first vertex of each path. */
	final ArrayList<Integer> mPathStarts = new ArrayList<Integer>();

	/**
	 * Starts a new path at the given point.
	 */
	public void startPath(double x, double y) {
		mPathStarts.add(mPoints.size());
		mPoints.add(new Point(x, y));
	}

	public void startPath(Point p) {
		startPath(p.getX(), p.getY());
	}

	/**
	 * Adds a vertex to the last path; startPath must have been called.
	 */
	public void lineTo(double x, double y) {
		if (mPathStarts.isEmpty())
			throw new GeometryException("lineTo called before startPath");
		mPoints.add(new Point(x, y));
	}

	public void lineTo(Point p) {
		lineTo(p.getX(), p.getY());
	}

	/**
	 * Closes each path. The paths of a polygon are always closed; a polyline path gets its first
	 * vertex added at its end where the two differ.
	 */
	public void closeAllPaths() {
		if (getType() == Type.POLYGON)
			return;
		for (int i = mPathStarts.size() - 1; i >= 0; i--) {
			Point first = mPoints.get(getPathStart(i));
			if (first.equals(mPoints.get(getPathEnd(i) - 1)))
				continue;
			mPoints.add(getPathEnd(i), (Point) first.copy());
			for (int j = i + 1; j < mPathStarts.size(); j++)
				mPathStarts.set(j, mPathStarts.get(j) + 1);
		}
	}

	public int getPathCount() {
		return mPathStarts.size();
	}

	public int getPathStart(int pathIndex) {
		return mPathStarts.get(pathIndex);
	}

	/** Index after the last vertex of the path. */
	public int getPathEnd(int pathIndex) {
		return pathIndex + 1 < mPathStarts.size() ? mPathStarts.get(pathIndex + 1) : mPoints.size();
	}

	@Override
	public Geometry copy() {
		MultiPath mp = getType() == Type.POLYGON ? new Polygon() : new Polyline();
		for (Point p : mPoints)
			mp.mPoints.add((Point) p.copy());
		mp.mPathStarts.addAll(mPathStarts);
		return mp;
	}
}
