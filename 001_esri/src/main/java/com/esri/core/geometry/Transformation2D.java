package com.esri.core.geometry;

/**
 * An affine transformation of the plane: x' = xx*x + xy*y + xd, y' = yx*x + yy*y + yd.
 */
public class Transformation2D {
	public double xx, xy, xd, yx, yy, yd;

	/**
	 * Creates the identity transformation.
	 */
	public Transformation2D() {
		setIdentity();
	}

	public void setIdentity() {
		xx = yy = 1;
		xy = xd = yx = yd = 0;
	}

	/**
	 * Appends a translation by (dx, dy).
	 */
	public void shift(double dx, double dy) {
		xd += dx;
		yd += dy;
	}

	double transformX(double x, double y) {
		return xx * x + xy * y + xd;
	}

	double transformY(double x, double y) {
		return yx * x + yy * y + yd;
	}
}
