/*
 * Stores one x, y pair, where NaN in either coordinate marks the point as empty. Envelope,
 * transformation, equality and hashing each check for emptiness before they use the coordinates.
 */
package com.esri.core.geometry;

/**
 * A 2D point. A point made with the default constructor is empty (its coordinates are NaN).
 */
public class Point extends Geometry {
	private static final long serialVersionUID = 1L;

	private double x = Double.NaN;
	private double y = Double.NaN;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setXY(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public Type getType() {
		return Type.POINT;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		if (isEmpty())
			env.setEmpty();
		else
			env.setCoords(x, y, x, y);
	}

	@Override
	public void applyTransformation(Transformation2D transform) {
		// Both new values are computed from the old x and y before setXY runs, so y is never
		// transformed with an already updated x.
		if (!isEmpty())
			setXY(transform.transformX(x, y), transform.transformY(x, y));
	}

	@Override
	public Geometry copy() {
		return new Point(x, y);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point))
			return false;
		Point p = (Point) o;
		// All empty points equal one another, because NaN == NaN is false. Otherwise == is used,
		// so 0.0 equals -0.0.
		return isEmpty() ? p.isEmpty() : x == p.x && y == p.y;
	}

	@Override
	public int hashCode() {
		if (isEmpty())
			return 0;
		// Adding 0.0 turns -0.0 into 0.0, so (-0.0, 1) and (0.0, 1) hash alike, matching equals.
		return Double.hashCode(x + 0.0) * 31 + Double.hashCode(y + 0.0);
	}

	@Override
	public String toString() {
		return "Point[" + x + ", " + y + "]";
	}
}
