/*
 * Implements the geometry operations as static helpers built on four conversions: REST JSON text,
 * little-endian shape byte buffers, JTS geometries for topology and buffering, and proj4j
 * coordinate systems for projection. The topological operations convert their inputs with toJts,
 * run one JTS call and turn the result back with fromJts. fromJts makes outer rings clockwise and
 * holes counter-clockwise, the same rule toJts uses to tell them apart. Polygon rings are stored
 * without a closing vertex: the JSON and shape writers add it back and the readers drop it. The
 * coordinate system cache is shared mutable state and is guarded by synchronizing crs.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * The operations behind GeometryEngine. Topology is handed to JTS and projection to proj4j; the
 * geometries are converted to and from their types here, at the edge.
 */
final class GeometryEngineCore {
	private GeometryEngineCore() {
	}

	/**
	 * The JTS factory uses its default floating precision model, so results are not snapped to a
	 * grid.
	 */
	private static final GeometryFactory JTS = new GeometryFactory();
	private static final CRSFactory CRS = new CRSFactory();
	/**
	 * Keyed by the resolved well-known ID, so every reference with the same ID gets one shared
	 * instance. project relies on that identity to detect a projection that changes nothing.
	 */
	private static final Map<Integer, CoordinateReferenceSystem> CRS_CACHE = new HashMap<Integer, CoordinateReferenceSystem>();
	private static final JsonFactory JSON = new JsonFactory();

	// ---- projection (proj4j) ----

	private static synchronized CoordinateReferenceSystem crs(SpatialReference sr) {
		// crs is synchronized because CRS_CACHE is a plain HashMap shared by every caller. A null
		// reference becomes -1 and fails below, as an ID of 0 or less does.
		int wkid = sr == null ? -1 : sr.getID();
		// Every Web Mercator variant is mapped to 3857, so the variants resolve to one cached
		// system and need no projection between them.
		if (sr != null && sr.isAnyWebMercator())
			wkid = 3857;
		if (wkid <= 0)
			throw new GeometryException("the spatial reference has no well-known ID to project with");
		CoordinateReferenceSystem c = CRS_CACHE.get(wkid);
		if (c == null) {
			try {
				// EPSG names are tried first, and ESRI names only when proj4j rejects the EPSG
				// one. An ID that neither knows is not cached, so every later call repeats both
				// lookups before failing again.
				c = CRS.createFromName("EPSG:" + wkid);
			} catch (RuntimeException e) {
				try {
					c = CRS.createFromName("ESRI:" + wkid);
				} catch (RuntimeException e2) {
					throw new GeometryException("unknown spatial reference " + wkid);
				}
			}
			CRS_CACHE.put(wkid, c);
		}
		return c;
	}

	static Geometry project(Geometry geometry, SpatialReference sourceSR, SpatialReference destinationSR) {
		// The input is copied first because vertices returns the stored point lists and transform
		// changes them in place. Two references that resolve to the same cached system give back
		// the unchanged copy.
		Geometry result = geometry.copy();
		if (crs(sourceSR) == crs(destinationSR))
			return result;
		final CoordinateTransform t = new CoordinateTransformFactory().createTransform(crs(sourceSR),
				crs(destinationSR));
		// An envelope is rebuilt from its four projected corners. Merging starts from an empty
		// envelope, so the first corner sets the box and the other three grow it.
		if (result instanceof Envelope) {
			Envelope env = (Envelope) result;
			Envelope out = new Envelope();
			for (Point p : new Point[] { env.getLowerLeft(), env.getLowerRight(), env.getUpperLeft(),
					env.getUpperRight() }) {
				transform(t, p);
				out.merge(p.getX(), p.getY());
			}
			return out;
		}
		for (Point p : vertices(result))
			transform(t, p);
		return result;
	}

	private static void transform(CoordinateTransform t, Point p) {
		// Empty points are kept as they are rather than handed to proj4j. Only x and y are carried
		// through the transform.
		if (p.isEmpty())
			return;
		ProjCoordinate out = t.transform(new ProjCoordinate(p.getX(), p.getY()), new ProjCoordinate());
		p.setXY(out.x, out.y);
	}

	/** Longitude and latitude into destinationSR; without one (a layer not yet in a map) they stay as they are. */
	static Point project(double x, double y, SpatialReference destinationSR) {
		// The input is read as longitude x and latitude y in 4326.
		if (destinationSR == null)
			return new Point(x, y);
		return (Point) project(new Point(x, y), SpatialReference.create(4326), destinationSR);
	}

	/** The stored vertices of a point, multipoint or multipath (not copies). */
	private static List<Point> vertices(Geometry g) {
		// Points and multi geometries give their live lists, so callers can change the vertices in
		// place. An envelope gives new corner points whose changes do not reach it, which is why
		// project handles envelopes separately.
		if (g instanceof Point)
			return Arrays.asList((Point) g);
		if (g instanceof MultiPoint)
			return ((MultiPoint) g).mPoints;
		if (g instanceof MultiPath)
			return ((MultiPath) g).mPoints;
		Envelope e = (Envelope) g;
		// The corner order lower-left, upper-left, upper-right, lower-right sets the vertex
		// indices that getNearestVertices reports for an envelope.
		return e.isEmpty() ? new ArrayList<Point>()
				: Arrays.asList(e.getLowerLeft(), e.getUpperLeft(), e.getUpperRight(), e.getLowerRight());
	}

	// ---- JSON (the REST geometry format) ----

	static MapGeometry jsonToGeometry(JsonParser p) {
		try {
			// The geometry kind is decided by the keys. "points", "paths" and "rings" build the
			// geometry as they are read, while plain numbers are collected by name and turned into
			// a point or envelope after the object ends, so the order of those keys does not
			// matter.
			if (!JsonObjectStartChecker.isStartObject(p))
				throw new GeometryException("a geometry must be a JSON object");
			Map<String, Double> num = new HashMap<String, Double>();
			Geometry g = null;
			SpatialReference sr = null;
			// The loop runs while field names follow and stops on the object's END_OBJECT, where
			// the parser is left for the caller.
			while (p.nextToken() == JsonToken.FIELD_NAME) {
				String name = p.getCurrentName();
				JsonToken v = p.nextToken();
				if ("spatialReference".equals(name)) {
					sr = SpatialReference.fromJson(p);
				} else if ("points".equals(name)) {
					MultiPoint mp = new MultiPoint();
					for (double[] xy : readPath(p))
						mp.add(xy[0], xy[1]);
					g = mp;
				} else if ("paths".equals(name) || "rings".equals(name)) {
					// "rings" gives a Polygon and "paths" a Polyline. Each inner array becomes one
					// path.
					MultiPath mp = "rings".equals(name) ? new Polygon() : new Polyline();
					expect(p, v == JsonToken.START_ARRAY);
					while (p.nextToken() != JsonToken.END_ARRAY)
						addPath(mp, readPath(p));
					g = mp;
				} else if (v == JsonToken.VALUE_NUMBER_INT || v == JsonToken.VALUE_NUMBER_FLOAT) {
					num.put(name, p.getDoubleValue());
				} else if (v == JsonToken.VALUE_NULL || v == JsonToken.VALUE_STRING) {
					num.put(name, Double.NaN); // "x":null or "x":"NaN": an empty geometry
				} else {
					// Booleans, nested objects and arrays under other keys are skipped whole, so
					// the loop stays on field names.
					p.skipChildren();
				}
			}
			// "x" wins when both "x" and "xmin" appear, and a missing y gives NaN. An envelope
			// needs four numeric keys: the {"xmin":null} that geometryToJson writes for an empty
			// envelope has one, so it reads back empty. With no recognised key g stays null, and
			// the MapGeometry carries a null geometry.
			if (num.containsKey("x"))
				g = new Point(num.get("x"), num.containsKey("y") ? num.get("y") : Double.NaN);
			else if (num.containsKey("xmin"))
				g = num.size() < 4 ? new Envelope()
						: new Envelope(num.get("xmin"), num.get("ymin"), num.get("xmax"), num.get("ymax"));
			return new MapGeometry(g, sr);
		} catch (GeometryException e) {
			// GeometryException is rethrown as it is so that its message is kept. Other failures,
			// such as parser I/O errors or a value of the wrong type, are wrapped.
			throw e;
		} catch (Exception e) {
			throw new GeometryException("invalid geometry JSON: " + e.getMessage());
		}
	}

	private static void expect(JsonParser p, boolean ok) {
		if (!ok)
			throw new GeometryException("unexpected token " + p.getCurrentToken() + " in geometry JSON");
	}

	/** Reads [[x,y(,z,m)],...] with the parser on its START_ARRAY. */
	private static List<double[]> readPath(JsonParser p) throws IOException {
		// Only the first two values of each vertex are kept, so z and m are read past and dropped,
		// and a vertex with fewer than two values fails. Example: [[1,2,3],[4,null]] gives (1,2)
		// and (4,NaN).
		expect(p, p.getCurrentToken() == JsonToken.START_ARRAY);
		List<double[]> path = new ArrayList<double[]>();
		while (p.nextToken() != JsonToken.END_ARRAY) {
			expect(p, p.getCurrentToken() == JsonToken.START_ARRAY);
			double[] xy = new double[2];
			int i = 0;
			while (p.nextToken() != JsonToken.END_ARRAY) {
				if (i < 2)
					xy[i] = p.getCurrentToken() == JsonToken.VALUE_NULL ? Double.NaN : p.getDoubleValue();
				i++;
			}
			expect(p, i >= 2);
			path.add(xy);
		}
		return path;
	}

	/** Adds a path; a polygon ring drops its closing vertex. */
	private static void addPath(MultiPath mp, List<double[]> path) {
		int n = path.size();
		if (n == 0)
			return;
		// Example: [[0,0],[1,0],[1,1],[0,0]] stores three vertices as a polygon ring but four as a
		// polyline path. The first and last vertices must match as exact doubles.
		if (mp instanceof Polygon && n > 1 && Arrays.equals(path.get(0), path.get(n - 1)))
			n--;
		mp.startPath(path.get(0)[0], path.get(0)[1]);
		for (int i = 1; i < n; i++)
			mp.lineTo(path.get(i)[0], path.get(i)[1]);
	}

	static String geometryToJson(int wkid, Geometry geometry) {
		// A wkid of 0 or less writes no spatial reference.
		return geometryToJson(wkid > 0 ? SpatialReference.create(wkid) : null, geometry);
	}

	static String geometryToJson(SpatialReference sr, Geometry g) {
		try {
			StringWriter w = new StringWriter();
			JsonGenerator j = JSON.createJsonGenerator(w);
			j.writeStartObject();
			// An empty point or envelope writes only its first key, as null, which jsonToGeometry
			// reads back as the same empty geometry.
			if (g instanceof Point) {
				Point pt = (Point) g;
				writeNumber(j, "x", pt.getX());
				if (!pt.isEmpty())
					writeNumber(j, "y", pt.getY());
			} else if (g instanceof Envelope) {
				Envelope e = (Envelope) g;
				writeNumber(j, "xmin", e.getXMin());
				if (!e.isEmpty()) {
					writeNumber(j, "ymin", e.getYMin());
					writeNumber(j, "xmax", e.getXMax());
					writeNumber(j, "ymax", e.getYMax());
				}
			} else if (g instanceof MultiPoint) {
				j.writeArrayFieldStart("points");
				for (Point p : ((MultiPoint) g).mPoints)
					writeXY(j, p);
				j.writeEndArray();
			} else if (g instanceof MultiPath) {
				MultiPath mp = (MultiPath) g;
				boolean rings = mp instanceof Polygon;
				j.writeArrayFieldStart(rings ? "rings" : "paths");
				for (int i = 0; i < mp.getPathCount(); i++) {
					j.writeStartArray();
					for (int k = mp.getPathStart(i); k < mp.getPathEnd(i); k++)
						writeXY(j, mp.mPoints.get(k));
					// Rings are stored open, so each ring's first vertex is written again to close
					// it.
					if (rings)
						writeXY(j, mp.mPoints.get(mp.getPathStart(i)));
					j.writeEndArray();
				}
				j.writeEndArray();
			} else {
				throw new GeometryException("cannot write " + (g == null ? "null" : g.getType()) + " as JSON");
			}
			// The spatial reference is written after the coordinates, inside the same object.
			if (sr != null)
				sr.toJson(j);
			j.writeEndObject();
			j.close();
			return w.toString();
		} catch (IOException e) {
			throw new GeometryException(e.getMessage());
		}
	}

	private static void writeNumber(JsonGenerator j, String name, double v) throws IOException {
		// NaN is not a valid JSON number, so it is written as null.
		if (Double.isNaN(v))
			j.writeNullField(name);
		else
			j.writeNumberField(name, v);
	}

	private static void writeXY(JsonGenerator j, Point p) throws IOException {
		j.writeStartArray();
		j.writeNumber(p.getX());
		j.writeNumber(p.getY());
		j.writeEndArray();
	}

	// ---- shape buffer (the shapefile record layout, little-endian) ----

	private static final int SHAPE_NULL = 0, SHAPE_POINT = 1, SHAPE_POLYLINE = 3, SHAPE_POLYGON = 5,
			SHAPE_MULTIPOINT = 8;

	static byte[] geometryToEsriShape(Geometry geometry) {
		// A null geometry fails, and an empty one becomes a 4-byte record that holds only the null
		// shape type.
		if (geometry == null)
			throw new GeometryException("null geometry");
		// An envelope is written as a four-vertex polygon ring, so it reads back as a Polygon
		// unless the ENVELOPE hint is passed to geometryFromEsriShape.
		Geometry g = geometry instanceof Envelope ? envelopeToPolygon((Envelope) geometry) : geometry;
		if (g.isEmpty())
			return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(SHAPE_NULL).array();
		if (g instanceof Point) {
			Point p = (Point) g;
			// 20 bytes: the type int and two doubles.
			return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(SHAPE_POINT)
					.putDouble(p.getX()).putDouble(p.getY()).array();
		}
		List<Point> pts = vertices(g);
		// A multipoint is one run of vertices with no part table.
		int[] starts = new int[] { 0 };
		int type = SHAPE_MULTIPOINT;
		if (g instanceof MultiPath) {
			MultiPath mp = (MultiPath) g;
			boolean rings = g instanceof Polygon;
			type = rings ? SHAPE_POLYGON : SHAPE_POLYLINE;
			starts = new int[mp.getPathCount()];
			pts = new ArrayList<Point>();
			for (int i = 0; i < starts.length; i++) {
				starts[i] = pts.size();
				pts.addAll(mp.mPoints.subList(mp.getPathStart(i), mp.getPathEnd(i)));
				// Each ring gets its first vertex again at its end, and the next part start is
				// taken from the grown list.
				if (rings)
					pts.add(mp.mPoints.get(mp.getPathStart(i)));
			}
		}
		int parts = type == SHAPE_MULTIPOINT ? 0 : starts.length;
		// The size is 4 for the type, 32 for the box and 4 for the point count. A multipath adds 4
		// for the part count and 4 for each part start, and every point takes 16. Example: a
		// triangle polygon has one ring written with four points, so 40 + 4 + 4 + 64 = 112 bytes.
		ByteBuffer b = ByteBuffer.allocate(40 + (parts > 0 ? 4 : 0) + 4 * parts + 16 * pts.size())
				.order(ByteOrder.LITTLE_ENDIAN);
		Envelope env = new Envelope();
		g.queryEnvelope(env);
		b.putInt(type).putDouble(env.getXMin()).putDouble(env.getYMin()).putDouble(env.getXMax())
				.putDouble(env.getYMax());
		if (parts > 0) {
			// The part count comes before the point count, and the part starts index into the one
			// flat point list that follows.
			b.putInt(parts);
			b.putInt(pts.size());
			for (int s : starts)
				b.putInt(s);
		} else {
			b.putInt(pts.size());
		}
		for (Point p : pts)
			b.putDouble(p.getX()).putDouble(p.getY());
		return b.array();
	}

	static Geometry geometryFromEsriShape(byte[] esriShapeBuffer, Geometry.Type typeHint) {
		if (esriShapeBuffer == null)
			throw new GeometryException("null shape buffer");
		try {
			ByteBuffer b = ByteBuffer.wrap(esriShapeBuffer).order(ByteOrder.LITTLE_ENDIAN);
			int type = b.getInt();
			Geometry g;
			if (type == SHAPE_NULL) {
				// A null shape carries no geometry type, so the hint picks which empty geometry
				// comes back, and a point is the default.
				g = typeHint == Geometry.Type.POLYGON ? new Polygon()
						: typeHint == Geometry.Type.POLYLINE ? new Polyline()
								: typeHint == Geometry.Type.MULTIPOINT ? new MultiPoint()
										: typeHint == Geometry.Type.ENVELOPE ? new Envelope() : new Point();
			} else if (type == SHAPE_POINT) {
				g = new Point(b.getDouble(), b.getDouble());
			} else if (type == SHAPE_MULTIPOINT || type == SHAPE_POLYLINE || type == SHAPE_POLYGON) {
				Envelope env = new Envelope(b.getDouble(), b.getDouble(), b.getDouble(), b.getDouble());
				// With the ENVELOPE hint only the stored box is read and returned, whatever the
				// shape type, and the hint check at the end is not reached.
				if (typeHint == Geometry.Type.ENVELOPE)
					return env;
				int parts = type == SHAPE_MULTIPOINT ? 0 : b.getInt();
				int n = b.getInt();
				// The counts are checked against the bytes left before any array is sized from
				// them, so the allocations stay within the buffer's length. A buffer too short for
				// the part table or the points then ends in BufferUnderflowException, which is
				// turned into a GeometryException below.
				if (parts < 0 || n < 0 || n > b.remaining() / 16 || parts > b.remaining() / 4)
					throw new GeometryException("corrupt shape buffer");
				int[] starts = new int[parts + 1];
				for (int i = 0; i < parts; i++)
					starts[i] = b.getInt();
				// A last entry of n lets part i end where part i + 1 starts, and the last part end
				// at the point count.
				starts[parts] = n;
				List<double[]> pts = new ArrayList<double[]>();
				for (int i = 0; i < n; i++)
					pts.add(new double[] { b.getDouble(), b.getDouble() });
				if (type == SHAPE_MULTIPOINT) {
					MultiPoint mp = new MultiPoint();
					for (double[] xy : pts)
						mp.add(xy[0], xy[1]);
					g = mp;
				} else {
					MultiPath mp = type == SHAPE_POLYGON ? new Polygon() : new Polyline();
					for (int i = 0; i < parts; i++) {
						if (starts[i] < 0 || starts[i] > starts[i + 1])
							throw new GeometryException("corrupt shape buffer");
						// addPath drops a polygon ring's closing vertex, matching the vertex the
						// writer added.
						addPath(mp, pts.subList(starts[i], starts[i + 1]));
					}
					g = mp;
				}
			} else {
				throw new GeometryException("unsupported shape type " + type);
			}
			// A hint other than null or UNKNOWN must match the decoded type.
			if (typeHint != null && typeHint != Geometry.Type.UNKNOWN && typeHint != g.getType())
				throw new GeometryException("the shape holds a " + g.getType() + ", not a " + typeHint);
			return g;
		} catch (BufferUnderflowException e) {
			throw new GeometryException("truncated shape buffer");
		}
	}

	private static Polygon envelopeToPolygon(Envelope e) {
		// The corners run lower-left, upper-left, upper-right, lower-right, a clockwise ring, so
		// toJts takes it as an outer ring. An empty envelope gives an empty polygon.
		Polygon p = new Polygon();
		if (!e.isEmpty()) {
			p.startPath(e.getXMin(), e.getYMin());
			p.lineTo(e.getXMin(), e.getYMax());
			p.lineTo(e.getXMax(), e.getYMax());
			p.lineTo(e.getXMax(), e.getYMin());
		}
		return p;
	}

	// ---- topology (JTS) ----

	private static Coordinate[] coords(List<Point> pts, boolean close) {
		// With close set, the first coordinate is appended again, because JTS rings must end where
		// they start.
		int n = pts.size();
		Coordinate[] c = new Coordinate[close ? n + 1 : n];
		for (int i = 0; i < n; i++)
			c[i] = new Coordinate(pts.get(i).getX(), pts.get(i).getY());
		if (close)
			c[n] = c[0];
		return c;
	}

	static org.locationtech.jts.geom.Geometry toJts(Geometry g) {
		if (g instanceof Envelope)
			g = envelopeToPolygon((Envelope) g);
		if (g instanceof Point)
			return g.isEmpty() ? JTS.createPoint() : JTS.createPoint(coords(vertices(g), false)[0]);
		if (g instanceof MultiPoint)
			return JTS.createMultiPointFromCoords(coords(vertices(g), false));
		MultiPath mp = (MultiPath) g;
		if (mp instanceof Polyline) {
			LineString[] lines = new LineString[mp.getPathCount()];
			for (int i = 0; i < lines.length; i++) {
				Coordinate[] c = coords(mp.mPoints.subList(mp.getPathStart(i), mp.getPathEnd(i)), false);
				// A one-vertex path is doubled into a zero-length line because JTS does not accept
				// a line string of exactly one point.
				lines[i] = JTS.createLineString(c.length == 1 ? new Coordinate[] { c[0], c[0] } : c);
			}
			return JTS.createMultiLineString(lines);
		}
		// Rings running clockwise are outer rings, the others holes of the outer ring that holds them.
		List<LinearRing> shells = new ArrayList<LinearRing>();
		List<LinearRing> holes = new ArrayList<LinearRing>();
		for (int i = 0; i < mp.getPathCount(); i++) {
			Coordinate[] c = coords(mp.mPoints.subList(mp.getPathStart(i), mp.getPathEnd(i)), true);
			// Rings with fewer than three vertices, under four coordinates once closed, are left
			// out.
			if (c.length < 4)
				continue;
			LinearRing r = JTS.createLinearRing(c);
			(Orientation.isCCW(c) ? holes : shells).add(r);
		}
		// When no ring runs clockwise, every ring is taken as an outer ring.
		if (shells.isEmpty()) {
			shells = holes;
			holes = new ArrayList<LinearRing>();
		}
		List<List<LinearRing>> owned = new ArrayList<List<LinearRing>>();
		for (int i = 0; i < shells.size(); i++)
			owned.add(new ArrayList<LinearRing>());
		// Each hole goes to the last outer ring that strictly contains its start point, or to the
		// first outer ring when none does. Holes exist here only if outer rings do, so index 0 is
		// always valid.
		for (LinearRing h : holes) {
			int owner = 0;
			for (int i = 0; i < shells.size(); i++)
				if (JTS.createPolygon(shells.get(i)).contains(h.getStartPoint()))
					owner = i;
			owned.get(owner).add(h);
		}
		org.locationtech.jts.geom.Polygon[] polys = new org.locationtech.jts.geom.Polygon[shells.size()];
		for (int i = 0; i < polys.length; i++)
			polys[i] = JTS.createPolygon(shells.get(i), owned.get(i).toArray(new LinearRing[0]));
		return JTS.createMultiPolygon(polys);
	}

	/** Converts a JTS result back; of a mixed collection the parts of the highest dimension are kept. */
	static Geometry fromJts(org.locationtech.jts.geom.Geometry j) {
		// The dimension of the whole result picks the output type: 0 for points, 1 for lines, 2
		// for areas.
		int dim = j.getDimension();
		if (dim == 0) {
			if (j instanceof org.locationtech.jts.geom.Point)
				return j.isEmpty() ? new Point() : new Point(j.getCoordinate().x, j.getCoordinate().y);
			MultiPoint mp = new MultiPoint();
			for (int i = 0; i < j.getNumGeometries(); i++)
				if (!j.getGeometryN(i).isEmpty())
					mp.add(j.getGeometryN(i).getCoordinate().x, j.getGeometryN(i).getCoordinate().y);
			return mp;
		}
		// Areas give a Polygon and lines a Polyline. addParts then keeps only parts of that
		// dimension, so a collection holding a polygon and a line gives only the polygon.
		MultiPath mp = dim == 2 ? new Polygon() : new Polyline();
		addParts(mp, j, dim);
		return mp;
	}

	private static void addParts(MultiPath mp, org.locationtech.jts.geom.Geometry j, int dim) {
		if (j instanceof LineString && dim == 1) {
			addRing(mp, j.getCoordinates(), false, null);
		} else if (j instanceof org.locationtech.jts.geom.Polygon && dim == 2) {
			org.locationtech.jts.geom.Polygon poly = (org.locationtech.jts.geom.Polygon) j;
			// Outer rings are made clockwise and holes counter-clockwise, the convention toJts
			// reads them by.
			addRing(mp, poly.getExteriorRing().getCoordinates(), true, Boolean.FALSE);
			for (int h = 0; h < poly.getNumInteriorRing(); h++)
				addRing(mp, poly.getInteriorRingN(h).getCoordinates(), true, Boolean.TRUE);
		} else if (j instanceof org.locationtech.jts.geom.GeometryCollection) {
			for (int i = 0; i < j.getNumGeometries(); i++)
				addParts(mp, j.getGeometryN(i), dim);
		}
	}

	/** Adds a path; a ring loses its closing vertex and is turned to run counter-clockwise when ccw. */
	private static void addRing(MultiPath mp, Coordinate[] c, boolean ring, Boolean ccw) {
		// JTS rings repeat their first coordinate, which is dropped here. ccw is unboxed only for
		// rings, so lines may pass null.
		int n = ring ? c.length - 1 : c.length;
		if (n < 1)
			return;
		boolean reverse = ring && Orientation.isCCW(c) != ccw.booleanValue();
		// The new path starts at the current point count, recorded before its points are appended.
		mp.mPathStarts.add(mp.mPoints.size());
		for (int i = 0; i < n; i++) {
			Coordinate k = c[reverse ? n - 1 - i : i];
			mp.mPoints.add(new Point(k.x, k.y));
		}
	}

	static Geometry union(Geometry[] inputRaws, SpatialReference sr) {
		List<org.locationtech.jts.geom.Geometry> list = new ArrayList<org.locationtech.jts.geom.Geometry>();
		for (Geometry g : inputRaws)
			list.add(toJts(g));
		org.locationtech.jts.geom.Geometry u = UnaryUnionOp.union(list);
		// A null union result is passed back as null instead of being converted.
		return u == null ? null : fromJts(u);
	}

	static Geometry difference(Geometry a, Geometry b, SpatialReference sr) {
		return fromJts(toJts(a).difference(toJts(b)));
	}

	static boolean equals(Geometry a, Geometry b, SpatialReference sr) {
		// Two empty geometries are equal whatever their types. Otherwise equalsTopo compares point
		// sets, so vertex order and ring start do not matter.
		if (a.isEmpty() || b.isEmpty())
			return a.isEmpty() && b.isEmpty();
		return toJts(a).equalsTopo(toJts(b));
	}

	static Geometry[] intersect(Geometry[] geometries, Geometry key, SpatialReference sr) {
		Geometry[] out = new Geometry[geometries.length];
		for (int i = 0; i < out.length; i++)
			out[i] = intersect(geometries[i], key, sr);
		return out;
	}

	static Geometry intersect(Geometry a, Geometry b, SpatialReference sr) {
		return fromJts(toJts(a).intersection(toJts(b)));
	}

	static boolean within(Geometry a, Geometry b, SpatialReference sr) {
		return toJts(a).within(toJts(b));
	}

	static boolean contains(Geometry a, Geometry b, SpatialReference sr) {
		return toJts(a).contains(toJts(b));
	}

	static boolean crosses(Geometry a, Geometry b, SpatialReference sr) {
		return toJts(a).crosses(toJts(b));
	}

	static boolean touches(Geometry a, Geometry b, SpatialReference sr) {
		return toJts(a).touches(toJts(b));
	}

	static double distance(Geometry a, Geometry b, SpatialReference sr) {
		return toJts(a).distance(toJts(b));
	}

	static Geometry clip(Geometry geometry, Envelope envelope, SpatialReference sr) {
		return fromJts(toJts(geometry).intersection(toJts(envelope)));
	}

	/** The distance in the units of the spatial reference. */
	private static double inSrUnits(double d, SpatialReference sr, Unit unit) {
		// With no unit or no reference, the distance is taken as already being in the reference's
		// units.
		return unit == null || sr == null ? d : Unit.convertUnits(d, unit, sr.getUnit());
	}

	static Polygon[] buffer(Geometry[] inputGeoms, SpatialReference sr, double[] distances, Unit unit,
			boolean unionResults) {
		Polygon[] out = new Polygon[inputGeoms.length];
		// distances is read by position and clamped to its last entry: three geometries with {10,
		// 20} are buffered by 10, 20 and 20.
		for (int i = 0; i < out.length; i++)
			out[i] = buffer(inputGeoms[i], sr, distances[Math.min(i, distances.length - 1)], unit);
		// With unionResults the separate buffers are merged into one polygon, so the array then
		// has one element.
		if (unionResults && out.length > 0)
			return new Polygon[] { (Polygon) union(out, sr) };
		return out;
	}

	static Polygon buffer(Geometry inputGeom, SpatialReference sr, double distance, Unit unit) {
		// A JTS buffer gives an area, so fromJts builds a Polygon here.
		return (Polygon) fromJts(toJts(inputGeom).buffer(inSrUnits(distance, sr, unit)));
	}

	// ---- proximity ----

	static Proximity2DResult getNearestCoordinate(Geometry geometry, Point point, boolean quick) {
		// An envelope is measured as its polygon outline.
		if (geometry instanceof Envelope)
			geometry = envelopeToPolygon((Envelope) geometry);
		// Points and multipoints have no segments, so the nearest vertex is their nearest
		// coordinate.
		if (!(geometry instanceof MultiPath))
			return getNearestVertex(geometry, point);
		MultiPath mp = (MultiPath) geometry;
		if (mp.isEmpty() || point.isEmpty())
			return new Proximity2DResult(null, -1, Double.NaN);
		// A point inside a polygon or on its boundary is its own nearest coordinate, at distance 0
		// and with no vertex index.
		if (mp instanceof Polygon && toJts(mp).covers(toJts(point)))
			return new Proximity2DResult((Point) point.copy(), -1, 0);
		Point best = null;
		int bestIndex = -1;
		double bestDist = Double.POSITIVE_INFINITY;
		for (int i = 0; i < mp.getPathCount(); i++) {
			int s = mp.getPathStart(i), e = mp.getPathEnd(i);
			// Polygon paths include the closing segment from the last vertex back to the first,
			// while polyline paths stop at their last vertex. The max keeps one pass for a
			// one-vertex path, whose segment then has zero length.
			int last = mp instanceof Polygon ? e : e - 1;
			for (int k = s; k <= Math.max(s, last - 1); k++) {
				Point a = mp.mPoints.get(k), b = mp.mPoints.get(k + 1 < e ? k + 1 : s);
				double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
				double len2 = dx * dx + dy * dy;
				// t is where the point projects onto the segment, clamped to 0..1. Example:
				// segment (0,0)-(10,0) and point (3,4) give t = 0.3, nearest (3,0) and distance 4,
				// reported with the index of the segment's first vertex.
				double t = len2 == 0 ? 0
						: Math.max(0, Math.min(1, ((point.getX() - a.getX()) * dx + (point.getY() - a.getY()) * dy) / len2));
				Point c = new Point(a.getX() + t * dx, a.getY() + t * dy);
				double d = Math.hypot(c.getX() - point.getX(), c.getY() - point.getY());
				// The comparison is strict, so on a tie the earlier segment is kept.
				if (d < bestDist) {
					bestDist = d;
					best = c;
					bestIndex = k;
				}
			}
		}
		return new Proximity2DResult(best, bestIndex, bestDist);
	}

	static Proximity2DResult getNearestVertex(Geometry geometry, Point point) {
		// An infinite radius with a count of 1 makes the nearest vertex the first of the sorted
		// list, and an empty list gives a result with no point and NaN distance.
		Proximity2DResult[] r = getNearestVertices(geometry, point, Double.POSITIVE_INFINITY, 1);
		return r.length == 0 ? new Proximity2DResult(null, -1, Double.NaN) : r[0];
	}

	static Proximity2DResult[] getNearestVertices(Geometry geometry, Point point, double searchRadius,
			int maxCount) {
		List<Proximity2DResult> found = new ArrayList<Proximity2DResult>();
		List<Point> pts = vertices(geometry);
		// An empty query point finds nothing. Indices follow the order of vertices, so for a
		// polygon they are positions in its stored point list.
		for (int i = 0; i < pts.size() && !point.isEmpty(); i++) {
			double d = Math.hypot(pts.get(i).getX() - point.getX(), pts.get(i).getY() - point.getY());
			if (d <= searchRadius)
				found.add(new Proximity2DResult((Point) pts.get(i).copy(), i, d));
		}
		// List.sort is stable, so vertices at equal distance keep their index order.
		found.sort(Comparator.comparingDouble(Proximity2DResult::getDistance));
		// A maxCount of zero or less gives an empty array.
		return found.subList(0, Math.max(0, Math.min(maxCount, found.size()))).toArray(new Proximity2DResult[0]);
	}

	// ---- simplify ----

	static Geometry simplify(Geometry geometry, SpatialReference sr) {
		// Envelopes and points come back as copies, because GeometryFixer is not needed for them.
		if (geometry instanceof Envelope || geometry instanceof Point)
			return geometry.copy();
		return fromJts(GeometryFixer.fix(toJts(geometry)));
	}

	static boolean isSimple(Geometry geometry, SpatialReference sr) {
		org.locationtech.jts.geom.Geometry j = toJts(geometry);
		// Areas are checked with isValid, which also tests ring nesting, while lines and points
		// are checked with isSimple.
		return j.getDimension() == 2 ? j.isValid() : j.isSimple();
	}

	// ---- geodesic measures (WGS84 ellipsoid) ----

	private static final double A = 6378137.0, F = 1 / 298.257223563, B = A * (1 - F);

	static double geodesicLength(Geometry geometry, SpatialReference sr, LinearUnit unit) {
		// Only polylines and polygons have a length, and every other geometry gives 0.
		if (!(geometry instanceof MultiPath))
			return 0;
		SpatialReference wgs84 = SpatialReference.create(4326);
		// Without a reference, the coordinates are taken as already being longitude and latitude.
		// Otherwise they are projected to 4326 unless the reference already resolves to it.
		MultiPath mp = (MultiPath) (sr == null || crs(sr) == crs(wgs84) ? geometry : project(geometry, sr, wgs84));
		double meters = 0;
		for (int i = 0; i < mp.getPathCount(); i++) {
			int s = mp.getPathStart(i), e = mp.getPathEnd(i);
			for (int k = s + 1; k < e; k++)
				meters += vincenty(mp.mPoints.get(k - 1), mp.mPoints.get(k));
			// Polygon rings are stored open, so their closing segment is added separately.
			if (mp instanceof Polygon && e - s > 1)
				meters += vincenty(mp.mPoints.get(e - 1), mp.mPoints.get(s));
		}
		// With no unit the length is returned in meters.
		return unit == null ? meters : unit.convertFromMeters(meters);
	}

	/** Distance in meters between two lon/lat points on the ellipsoid (Vincenty's inverse formula). */
	private static double vincenty(Point p1, Point p2) {
		// The inputs are degrees, with x as longitude and y as latitude.
		double l = Math.toRadians(p2.getX() - p1.getX());
		// u1 and u2 are the reduced latitudes on the ellipsoid, which has semi-major axis A,
		// flattening F and semi-minor axis B = A(1 - F).
		double u1 = Math.atan((1 - F) * Math.tan(Math.toRadians(p1.getY())));
		double u2 = Math.atan((1 - F) * Math.tan(Math.toRadians(p2.getY())));
		double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
		double lambda = l, sigma = 0, sinSigma = 0, cosSigma = 1, cos2Alpha = 1, cos2SigmaM = 0;
		// lambda is refined at most 200 times and stops once it moves by less than 1e-12. If it
		// never settles, the last values are used.
		for (int iter = 0; iter < 200; iter++) {
			double sinL = Math.sin(lambda), cosL = Math.cos(lambda);
			sinSigma = Math.hypot(cosU2 * sinL, cosU1 * sinU2 - sinU1 * cosU2 * cosL);
			// Coincident points give a distance of 0 and also avoid the division by sinSigma
			// below.
			if (sinSigma == 0)
				return 0;
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosL;
			sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha = cosU1 * cosU2 * sinL / sinSigma;
			cos2Alpha = 1 - sinAlpha * sinAlpha;
			// cos2Alpha is 0 for a line along the equator, and cos2SigmaM is set to 0 there
			// instead of dividing by it.
			cos2SigmaM = cos2Alpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;
			double c = F / 16 * cos2Alpha * (4 + F * (4 - 3 * cos2Alpha));
			double prev = lambda;
			lambda = l + (1 - c) * F * sinAlpha
					* (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
			if (Math.abs(lambda - prev) < 1e-12)
				break;
		}
		double uSq = cos2Alpha * (A * A - B * B) / (B * B);
		double a = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double b = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double dSigma = b * sinSigma * (cos2SigmaM + b / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
				- b / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
		// The arc length on the ellipsoid in meters.
		return B * a * (sigma - dSigma);
	}
}
