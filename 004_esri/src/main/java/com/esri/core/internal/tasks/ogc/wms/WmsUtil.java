package com.esri.core.internal.tasks.ogc.wms;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Conversions between WMS CRS codes ("EPSG:3857", "CRS:84", "urn:ogc:def:crs:EPSG::4326") and
 * well-known ids.
 */
public class WmsUtil {

	private static final double EARTH_RADIUS = 6378137.0;

	/**
	 * The wkid of a CRS code (also "urn:ogc:def:crs:OGC:1.3:CRS84"); -1 when the code names none
	 * (e.g. "AUTO2:42001").
	 */
	public static int getWkid(String code) {
		if (code == null) {
			return -1;
		}
		String c = code.trim().toUpperCase();
		if (c.equals("CRS:84") || c.endsWith(":CRS84")) {
			return 4326;
		} else if (c.equals("CRS:83")) {
			return 4269;
		} else if (c.equals("CRS:27")) {
			return 4267;
		} else if (c.startsWith("AUTO")) {
			return -1;
		}
		try {
			return Integer.parseInt(c.substring(c.lastIndexOf(':') + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The distinct wkids of the codes, in their order; codes without one are left out. */
	public static int[] getWkids(Collection<String> codes) {
		Set<Integer> wkids = new LinkedHashSet<Integer>();
		for (String code : codes) {
			int wkid = getWkid(code);
			if (wkid > 0) {
				wkids.add(wkid);
			}
		}
		int[] result = new int[wkids.size()];
		int i = 0;
		for (int wkid : wkids) {
			result[i++] = wkid;
		}
		return result;
	}

	/**
	 * The first of the codes that names the spatial reference (any Web Mercator id matches any
	 * other); with none, "EPSG:" and the reference's wkid (3857 for Web Mercator).
	 */
	public static String getCrsCode(SpatialReference sr, Collection<String> codes) {
		int wkid = sr.getID();
		if (codes != null) {
			for (String code : codes) {
				if (sameWkid(getWkid(code), wkid)) {
					return code;
				}
			}
		}
		return "EPSG:" + (isWebMercator(wkid) ? 3857 : wkid);
	}

	static boolean sameWkid(int a, int b) {
		return a == b || (isWebMercator(a) && isWebMercator(b));
	}

	public static boolean isWebMercator(int wkid) {
		return wkid == 3857 || wkid == 3785 || wkid == 102100 || wkid == 102113 || wkid == 900913;
	}

	/** WMS 1.3.0 gives coordinates of geographic EPSG codes (such as EPSG:4326) latitude first. */
	public static boolean isLatLon(String version, String code) {
		int wkid = getWkid(code);
		return "1.3.0".equals(version) && code.trim().toUpperCase().startsWith("EPSG:") && wkid >= 4000
				&& wkid < 5000;
	}

	/** A longitude/latitude envelope in Web Mercator metres. */
	public static Envelope toWebMercator(Envelope e) {
		return new Envelope(mercatorX(e.getXMin()), mercatorY(e.getYMin()), mercatorX(e.getXMax()),
				mercatorY(e.getYMax()));
	}

	private static double mercatorX(double lon) {
		return EARTH_RADIUS * Math.toRadians(lon);
	}

	private static double mercatorY(double lat) {
		double clamped = Math.max(-85.0511287798, Math.min(85.0511287798, lat));
		return EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
	}
}
