package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * An ordered collection of points.
 */
public class MultiPoint extends Geometry {
	private static final long serialVersionUID = 1L;

	final ArrayList<Point> mPoints = new ArrayList<Point>();

	public MultiPoint() {
	}

	public void add(double x, double y) {
		mPoints.add(new Point(x, y));
	}

	public void add(Point p) {
		add(p.getX(), p.getY());
	}

	public Point getPoint(int index) {
		return (Point) mPoints.get(index).copy();
	}

	public int getPointCount() {
		return mPoints.size();
	}

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}

	@Override
	public boolean isEmpty() {
		return mPoints.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		for (Point p : mPoints)
			env.merge(p.getX(), p.getY());
	}

	@Override
	public void applyTransformation(Transformation2D transform) {
		for (Point p : mPoints)
			p.applyTransformation(transform);
	}

	@Override
	public Geometry copy() {
		MultiPoint mp = new MultiPoint();
		for (Point p : mPoints)
			mp.add(p);
		return mp;
	}
}
