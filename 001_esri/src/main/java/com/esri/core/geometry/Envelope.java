/*
 * Holds an axis-aligned box as four doubles, and any NaN coordinate makes it empty. setCoords and
 * the constructors that use it normalize the corners so that min is never above max. The
 * single-coordinate setters store their value as given. intersect, merge and inflate change the
 * box in place and fall back to empty through setEmpty. equals and hashCode treat every empty box
 * as the same value.
 */
package com.esri.core.geometry;

/**
 * An axis-aligned rectangle. Empty while its coordinates are NaN.
 */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	/**
	 * NaN defaults make a new envelope empty until coordinates are set.
	 */
	private double xmin = Double.NaN;
	private double ymin = Double.NaN;
	private double xmax = Double.NaN;
	private double ymax = Double.NaN;

	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	/**
	 * width and height are split evenly around the center, e.g. center (5,5) with width 4 and
	 * height 2 gives (3,4,7,6).
	 */
	public Envelope(Point center, double width, double height) {
		setCoords(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2,
				center.getY() + height / 2);
	}

	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
		normalize();
	}

	public void setEmpty() {
		xmin = ymin = xmax = ymax = Double.NaN;
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	/**
	 * Unlike setCoords these do not normalize, so a caller can leave min above max.
	 */
	public void setXMin(double v) {
		xmin = v;
	}

	public void setYMin(double v) {
		ymin = v;
	}

	public void setXMax(double v) {
		xmax = v;
	}

	public void setYMax(double v) {
		ymax = v;
	}

	/**
	 * On an empty envelope width, height and the center coordinates come out as NaN.
	 */
	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	public double getCenterX() {
		return (xmin + xmax) / 2;
	}

	public double getCenterY() {
		return (ymin + ymax) / 2;
	}

	public Point getCenter() {
		// An empty envelope gives a new empty Point instead of a point with NaN coordinates.
		return isEmpty() ? new Point() : new Point(getCenterX(), getCenterY());
	}

	public Point getLowerLeft() {
		return new Point(xmin, ymin);
	}

	public Point getLowerRight() {
		return new Point(xmax, ymin);
	}

	public Point getUpperLeft() {
		return new Point(xmin, ymax);
	}

	public Point getUpperRight() {
		return new Point(xmax, ymax);
	}

	public boolean contains(Point p) {
		// Edges count as inside, and an empty envelope or empty point always gives false.
		return !isEmpty() && !p.isEmpty() && p.getX() >= xmin && p.getX() <= xmax && p.getY() >= ymin
				&& p.getY() <= ymax;
	}

	/**
	 * Sets this envelope to its intersection with the other one. Returns false (and leaves this
	 * envelope empty) when they do not intersect.
	 */
	public boolean intersect(Envelope other) {
		// Boxes that only share an edge still intersect, into a zero-width result. Example:
		// (0,0,10,10) with (5,5,20,20) becomes (5,5,10,10), while (0,0,1,1) with (2,2,3,3) empties
		// this envelope.
		if (isEmpty() || other.isEmpty() || other.xmin > xmax || other.xmax < xmin || other.ymin > ymax
				|| other.ymax < ymin) {
			setEmpty();
			return false;
		}
		setCoords(Math.max(xmin, other.xmin), Math.max(ymin, other.ymin), Math.min(xmax, other.xmax),
				Math.min(ymax, other.ymax));
		return true;
	}

	/**
	 * Grows this envelope to hold the given point.
	 */
	public void merge(double x, double y) {
		// An empty envelope turns into a zero-size box at the point, e.g. merging (2,3) into
		// empty, then (5,1), gives (2,1,5,3).
		if (isEmpty())
			setCoords(x, y, x, y);
		else
			setCoords(Math.min(xmin, x), Math.min(ymin, y), Math.max(xmax, x), Math.max(ymax, y));
	}

	public void inflate(double dx, double dy) {
		if (isEmpty())
			return;
		xmin -= dx;
		xmax += dx;
		ymin -= dy;
		ymax += dy;
		// Negative amounts shrink the box, and a shrink past zero empties it. Example: (0,0,4,4)
		// inflated by -3 gives xmin 3 and xmax 1, so the envelope becomes empty.
		if (xmin > xmax || ymin > ymax)
			setEmpty();
	}

	public void offset(double dx, double dy) {
		// No empty check is needed: NaN plus an offset stays NaN, so an empty envelope stays
		// empty.
		xmin += dx;
		xmax += dx;
		ymin += dy;
		ymax += dy;
	}

	/**
	 * Swaps the min and max coordinates where they are given in the wrong order.
	 */
	public void normalize() {
		if (xmin > xmax) {
			double t = xmin;
			xmin = xmax;
			xmax = t;
		}
		if (ymin > ymax) {
			double t = ymin;
			ymin = ymax;
			ymax = t;
		}
	}

	@Override
	public Type getType() {
		return Type.ENVELOPE;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.xmin = xmin;
		env.ymin = ymin;
		env.xmax = xmax;
		env.ymax = ymax;
	}

	@Override
	public void applyTransformation(Transformation2D t) {
		if (isEmpty())
			return;
		// All four corners are transformed and merged because a rotation or skew can move any
		// corner to an extreme. The result is their bounding box.
		Envelope e = new Envelope();
		e.merge(t.transformX(xmin, ymin), t.transformY(xmin, ymin));
		e.merge(t.transformX(xmax, ymin), t.transformY(xmax, ymin));
		e.merge(t.transformX(xmin, ymax), t.transformY(xmin, ymax));
		e.merge(t.transformX(xmax, ymax), t.transformY(xmax, ymax));
		e.queryEnvelope(this);
	}

	@Override
	public Geometry copy() {
		Envelope e = new Envelope();
		queryEnvelope(e);
		return e;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Envelope))
			return false;
		Envelope e = (Envelope) o;
		// Empty envelopes are equal to each other whatever NaN pattern they hold. Otherwise all
		// four coordinates must match exactly.
		return isEmpty() ? e.isEmpty()
				: xmin == e.xmin && ymin == e.ymin && xmax == e.xmax && ymax == e.ymax;
	}

	@Override
	public int hashCode() {
		if (isEmpty())
			return 0;
		// Adding 0.0 turns -0.0 into 0.0, so coordinates that equals treats as equal through ==
		// also hash alike. The multipliers are powers of 31.
		return Double.hashCode(xmin + 0.0) + 31 * Double.hashCode(ymin + 0.0) + 961 * Double.hashCode(xmax + 0.0)
				+ 29791 * Double.hashCode(ymax + 0.0);
	}

	@Override
	public String toString() {
		return "Envelope[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
	}
}
