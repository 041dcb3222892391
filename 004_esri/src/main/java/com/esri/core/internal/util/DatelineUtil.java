package com.esri.core.internal.util;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * Helpers for map extents that reach over the dateline: x = +/-180 degrees in WGS84 and
 * x = +/-(pi * 6378137) metres in Web Mercator.
 */
public final class DatelineUtil {

	public static final double WGS84_MAX_X = 180.0;

	public static final double WEB_MERCATOR_MAX_X = Math.PI * 6378137.0;

	public static final SpatialReference WGS84 = SpatialReference.create(4326);

	private DatelineUtil() {
	}

	/**
	 * Moves the extent by whole world widths (max - min) so that its center lies in [min, max].
	 * The extent keeps its width, so it may still reach over min or max.
	 */
	public static void normalizeExtent(Envelope extent, double min, double max, SpatialReference sr) {
		double center = extent.getCenterX();
		if (center < min || center > max) {
			double worldWidth = max - min;
			extent.offset(-Math.floor((center - min) / worldWidth) * worldWidth, 0);
		}
	}

	/**
	 * Returns whether the x range [xmin, xmax] reaches over the dateline of the spatial reference.
	 * Only WGS84 and Web Mercator have one.
	 */
	public static boolean crossesDateline(double xmin, double xmax, SpatialReference sr) {
		double edge;
		if (sr.isWGS84()) {
			edge = WGS84_MAX_X;
		} else if (sr.isAnyWebMercator()) {
			edge = WEB_MERCATOR_MAX_X;
		} else {
			return false;
		}
		return (xmin < edge && xmax > edge) || (xmin < -edge && xmax > -edge);
	}
}
