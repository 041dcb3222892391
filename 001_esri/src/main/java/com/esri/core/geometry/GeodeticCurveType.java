package com.esri.core.geometry;

/**
 * Integer codes for curve kinds. Interface fields are implicitly public, static and final, and the
 * four values 0 to 3 are distinct.
 */
interface GeodeticCurveType
{
	/**
	 * Geodesic is the shortest path line (the curve) on the earth surface (or on an ellipsoid) between two
	 * points. The line varies depending on the surface, which cause it to be curved.
	 */
	final int Geodesic = 0;
	/**
	 * Loxodrome is the curve with a constant angle to meridians. The curve is not a shortest path, but it's always
	 * easy to follow.
	 */
	final int Loxodrome = 1;
	/**
	 * Great Elliptic is a approximation of the shortest path line.
	 */
	final int GreatElliptic = 2;
	/**
	 * Normal section is the curve cut from the surface of the earth by a plane containing the normal vector
	 * at one of the points.
	 */
	final int NormalSection = 3;
}
