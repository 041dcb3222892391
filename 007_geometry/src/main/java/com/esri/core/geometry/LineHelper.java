/*
 * Static helpers for Line segments: a point at parameter t found by interpolating between the
 * endpoints, a copy of the endpoints without attributes, and the derivative.
 */
package com.esri.core.geometry;

class LineHelper {
	static void queryCoord2D_(double t, /* const */ Point2D p0,
			/* const */ Point2D p1, Point2D dst) {
		MathUtils.lerp(p0, p1, t, dst);
	}

	static void queryCoord2D_(Line line, double t, Point2D dst) {
		queryCoord2D_(t, line.getStartXY(), line.getEndXY(), dst);
	}

	static void copyIgnoreAttributes(Line src, Line dst) {
		assert (src != dst);
		dst.setStartXY(src.getStartXY());
		dst.setEndXY(src.getEndXY());
		dst.normalizeAfterEndpointChange();
	}

	static void queryDerivative(Line line,
			/* const */ ECoordinate t, EPoint2D tangent) {

		EPoint2D a = new EPoint2D(line.getStartXY());
		EPoint2D b = new EPoint2D(line.getEndXY());

		// The tangent is end minus start for every t, so t is never read here.
		tangent.setCoords(line.m_xEnd, line.m_yEnd);
		tangent.subInPlace(line.m_xStart, line.m_yStart);
	}
}
