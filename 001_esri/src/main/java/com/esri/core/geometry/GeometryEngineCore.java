package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;

/**
 * The operations behind GeometryEngine.
 */
final class GeometryEngineCore {
	private GeometryEngineCore() {
	}

	private static RuntimeException todo() {
		return new UnsupportedOperationException("not yet");
	}

	static Geometry project(Geometry g, SpatialReference from, SpatialReference to) { throw todo(); }
	static Point project(double x, double y, SpatialReference to) { throw todo(); }
	static MapGeometry jsonToGeometry(JsonParser p) { throw todo(); }
	static String geometryToJson(int wkid, Geometry g) { throw todo(); }
	static String geometryToJson(SpatialReference sr, Geometry g) { throw todo(); }
	static Geometry geometryFromEsriShape(byte[] b, Geometry.Type t) { throw todo(); }
	static byte[] geometryToEsriShape(Geometry g) { throw todo(); }
	static Geometry union(Geometry[] g, SpatialReference sr) { throw todo(); }
	static Geometry difference(Geometry a, Geometry b, SpatialReference sr) { throw todo(); }
	static boolean equals(Geometry a, Geometry b, SpatialReference sr) { throw todo(); }
	static Geometry[] intersect(Geometry[] g, Geometry k, SpatialReference sr) { throw todo(); }
	static Geometry intersect(Geometry a, Geometry b, SpatialReference sr) { throw todo(); }
	static boolean within(Geometry a, Geometry b, SpatialReference sr) { throw todo(); }
	static boolean contains(Geometry a, Geometry b, SpatialReference sr) { throw todo(); }
	static boolean crosses(Geometry a, Geometry b, SpatialReference sr) { throw todo(); }
	static boolean touches(Geometry a, Geometry b, SpatialReference sr) { throw todo(); }
	static double distance(Geometry a, Geometry b, SpatialReference sr) { throw todo(); }
	static Geometry clip(Geometry g, Envelope e, SpatialReference sr) { throw todo(); }
	static Polygon[] buffer(Geometry[] g, SpatialReference sr, double[] d, Unit u, boolean union) { throw todo(); }
	static Polygon buffer(Geometry g, SpatialReference sr, double d, Unit u) { throw todo(); }
	static Proximity2DResult getNearestCoordinate(Geometry g, Point p, boolean quick) { throw todo(); }
	static Proximity2DResult getNearestVertex(Geometry g, Point p) { throw todo(); }
	static Proximity2DResult[] getNearestVertices(Geometry g, Point p, double r, int max) { throw todo(); }
	static Geometry simplify(Geometry g, SpatialReference sr) { throw todo(); }
	static boolean isSimple(Geometry g, SpatialReference sr) { throw todo(); }
	static double geodesicLength(Geometry g, SpatialReference sr, LinearUnit u) { throw todo(); }
}
