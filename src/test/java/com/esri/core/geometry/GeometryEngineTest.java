/*
 * Tests the geometry engine on projection between WGS84 and Web Mercator, JSON and shape-buffer
 * round trips and their errors, relations and set operations. It also covers buffers, distances,
 * nearest points, geodesic length, and spatial references built from ids, WKT and JSON. Areas and
 * lengths are measured by converting results to JTS geometries.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

public class GeometryEngineTest {
	static final SpatialReference WGS84 = SpatialReference.create(4326);
	static final SpatialReference MERC = SpatialReference.create(102100);

	static JsonParser parser(String json) throws Exception {
		// The parser is moved onto its first token, where jsonToGeometry and
		// SpatialReference.fromJson start reading.
		JsonParser p = new JsonFactory().createJsonParser(json);
		p.nextToken();
		return p;
	}

	static Polygon square(double x0, double y0, double size) {
		Polygon p = new Polygon();
		// The ring is left open and runs clockwise from the lower-left corner; the closing edge
		// back to (x0, y0) is implied.
		p.startPath(x0, y0);
		p.lineTo(x0, y0 + size);
		p.lineTo(x0 + size, y0 + size);
		p.lineTo(x0 + size, y0);
		return p;
	}

	static double area(Geometry g) {
		return GeometryEngineCore.toJts(g).getArea();
	}

	/**
	 * Only GeometryException counts as the expected failure. The AssertionError from fail, and any
	 * other exception, escape the catch.
	 */
	static void assertFails(Runnable r) {
		try {
			r.run();
			fail("no GeometryException");
		} catch (GeometryException expected) {
		}
	}

	@Test
	public void projectsBetweenWgs84AndWebMercator() {
		Point p = GeometryEngine.project(10, 50, MERC);
		// Worked value: 10 degrees times 111319.49 metres per degree gives an x of 1113194.9.
		assertEquals(1113194.91, p.getX(), 0.01);
		assertEquals(6446275.84, p.getY(), 0.01);
		Polyline line = new Polyline();
		line.startPath(p);
		line.lineTo(0, 0);
		// Projecting from 3857 is expected to give the same WGS84 coordinates as projecting from
		// 102100, the id the point was made with.
		Polyline back = (Polyline) GeometryEngine.project(line, SpatialReference.create(3857), WGS84);
		assertEquals(10, back.getPoint(0).getX(), 1e-9);
		assertEquals(50, back.getPoint(0).getY(), 1e-9);
		assertEquals(1113194.91, line.getPoint(0).getX(), 0.01); // the input is left as it was
		// A local spatial reference has no projection, so this call must throw.
		assertFails(() -> GeometryEngine.project(p, MERC, SpatialReference.createLocal()));
	}

	@Test
	public void jsonRoundTripsEachShape() throws Exception {
		MultiPoint mp = new MultiPoint();
		mp.add(1, 2);
		mp.add(3, 4);
		Polyline line = new Polyline();
		line.startPath(0, 0);
		line.lineTo(1, 1);
		line.startPath(5, 5);
		line.lineTo(6, 5);
		for (Geometry g : new Geometry[] { new Point(1.5, -2), mp, line, square(0, 0, 2),
				new Envelope(1, 2, 3, 4), new Point() }) {
			String json = GeometryEngine.geometryToJson(WGS84, g);
			MapGeometry back = GeometryEngine.jsonToGeometry(parser(json));
			assertEquals(4326, back.getSpatialReference().getID());
			// Writing the parsed geometry again must give exactly the same JSON text.
			assertEquals(json, GeometryEngine.geometryToJson(WGS84, back.getGeometry()));
			assertTrue(GeometryEngine.equals(g, back.getGeometry(), WGS84));
		}
		// A plain wkid writes both wkid and latestWkid, and the -2 is written as -2.0.
		assertEquals("{\"x\":1.5,\"y\":-2.0,\"spatialReference\":{\"wkid\":4326,\"latestWkid\":4326}}",
				GeometryEngine.geometryToJson(4326, new Point(1.5, -2)));
	}

	@Test
	public void jsonReadsRestRings() throws Exception {
		MapGeometry mg = GeometryEngine.jsonToGeometry(parser(
				"{\"hasZ\":true,\"rings\":[[[0,0,7],[0,1,7],[1,1,7],[0,0,7]]],\"spatialReference\":{\"wkid\":102100}}"));
		Polygon p = (Polygon) mg.getGeometry();
		// The last listed vertex repeats the first, so three of the four remain.
		assertEquals(3, p.getPointCount()); // the closing vertex is implied
		assertTrue(mg.getSpatialReference().isAnyWebMercator());
		// The triangle (0,0), (0,1), (1,1) has an area of 0.5.
		assertEquals(0.5, area(p), 1e-12);
	}

	@Test
	public void jsonErrors() {
		// The three inputs are an array at the top level, a path point with a single coordinate
		// and a truncated object.
		assertFails(() -> GeometryEngine.jsonToGeometry(uncheckedParser("[1,2]")));
		assertFails(() -> GeometryEngine.jsonToGeometry(uncheckedParser("{\"paths\":[[[1]]]}")));
		assertFails(() -> GeometryEngine.jsonToGeometry(uncheckedParser("{\"x\":1,")));
	}

	static JsonParser uncheckedParser(String json) {
		try {
			return parser(json);
		} catch (Exception e) {
			// Wraps checked parser errors, so the call can sit inside a Runnable lambda.
			throw new AssertionError(e);
		}
	}

	@Test
	public void shapeBufferRoundTripsEachShape() {
		Polygon donut = square(0, 0, 10);
		// The inner ring runs counter-clockwise, opposite to the outer one, so it forms a hole.
		donut.startPath(2, 2);
		donut.lineTo(8, 2);
		donut.lineTo(8, 8);
		donut.lineTo(2, 8);
		MultiPoint mp = new MultiPoint();
		mp.add(1, 2);
		Polyline line = new Polyline();
		line.startPath(0, 0);
		line.lineTo(3, 4);
		for (Geometry g : new Geometry[] { new Point(3, 4), mp, line, donut }) {
			byte[] shape = GeometryEngine.geometryToEsriShape(g);
			Geometry back = GeometryEngine.geometryFromEsriShape(shape, g.getType());
			assertEquals(GeometryEngine.geometryToJson(null, g), GeometryEngine.geometryToJson(null, back));
		}
		// Read back with type UNKNOWN, the donut still has area 100 minus the 6 by 6 hole, which
		// is 64.
		assertEquals(64, area(GeometryEngine.geometryFromEsriShape(GeometryEngine.geometryToEsriShape(donut),
				Geometry.Type.UNKNOWN)), 1e-12);
		Envelope env = (Envelope) GeometryEngine.geometryFromEsriShape(
				GeometryEngine.geometryToEsriShape(new Envelope(1, 2, 3, 4)), Geometry.Type.ENVELOPE);
		assertEquals(new Envelope(1, 2, 3, 4), env);
		byte[] shape = GeometryEngine.geometryToEsriShape(line);
		// A buffer cut to 50 bytes, line bytes read as a point, and an arbitrary four-byte buffer
		// must all fail.
		assertFails(() -> GeometryEngine.geometryFromEsriShape(java.util.Arrays.copyOf(shape, 50), Geometry.Type.POLYLINE));
		assertFails(() -> GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.POINT));
		assertFails(() -> GeometryEngine.geometryFromEsriShape(new byte[] { 99, 0, 0, 0 }, Geometry.Type.UNKNOWN));
	}

	@Test
	public void relations() {
		Polygon big = square(0, 0, 10), small = square(2, 2, 2), beside = square(10, 0, 5);
		Polyline through = new Polyline();
		through.startPath(-5, 5);
		through.lineTo(15, 5);
		assertTrue(GeometryEngine.contains(big, small, WGS84));
		assertFalse(GeometryEngine.contains(small, big, WGS84));
		assertTrue(GeometryEngine.within(small, big, WGS84));
		// beside shares only the edge x = 10 with big, so the two touch. small lies inside big, so
		// those two do not touch.
		assertTrue(GeometryEngine.touches(big, beside, WGS84));
		assertFalse(GeometryEngine.touches(big, small, WGS84));
		// The line runs from outside the square, across it at y = 5, to outside again.
		assertTrue(GeometryEngine.crosses(through, big, WGS84));
		// A polygon and an envelope with the same outline count as equal.
		assertTrue(GeometryEngine.equals(big, new Envelope(0, 0, 10, 10), WGS84));
	}

	@Test
	public void setOperations() {
		Polygon a = square(0, 0, 4), b = square(2, 2, 4);
		// The two 4 by 4 squares overlap in a 2 by 2 corner. The union is 16 + 16 - 4 = 28, the
		// difference is 16 - 4 = 12 and the intersection is 4.
		assertEquals(28, area(GeometryEngine.union(new Geometry[] { a, b }, WGS84)), 1e-9);
		assertEquals(12, area(GeometryEngine.difference(a, b, WGS84)), 1e-9);
		assertEquals(4, area(GeometryEngine.intersect(a, b, WGS84)), 1e-9);
		assertTrue(GeometryEngine.intersect(a, square(9, 9, 1), WGS84).isEmpty());
		Polyline line = new Polyline();
		line.startPath(-1, 1);
		line.lineTo(5, 1);
		// Of the line at y = 1, only x from 0 to 2 lies inside the envelope, which is a length of
		// 2.
		Polyline clipped = (Polyline) GeometryEngine.clip(line, new Envelope(0, 0, 2, 2), WGS84);
		assertEquals(2, GeometryEngineCore.toJts(clipped).getLength(), 1e-12);
		Polygon bow = new Polygon(); // a self-intersecting ring
		bow.startPath(0, 0);
		bow.lineTo(2, 2);
		bow.lineTo(2, 0);
		bow.lineTo(0, 2);
		// The edges (0,0)-(2,2) and (2,0)-(0,2) cross at (1,1), so the ring is not simple until it
		// is simplified.
		assertFalse(GeometryEngine.isSimple(bow, WGS84));
		assertTrue(GeometryEngine.isSimple(GeometryEngine.simplify(bow, WGS84), WGS84));
	}

	@Test
	public void bufferDistanceAndNearest() {
		SpatialReference utm = SpatialReference.create(32633);
		// The geodesic test below shows unit 9036 to be kilometres. A radius of 1 therefore gives
		// about π·1e6 square metres in the metric UTM system, allowed within 1% for the polygon's
		// approximation.
		Polygon buf = GeometryEngine.buffer(new Point(0, 0), utm, 1, Unit.create(9036));
		assertEquals(Math.PI * 1e6, area(buf), 0.01 * Math.PI * 1e6);
		Polygon[] both = GeometryEngine.buffer(new Geometry[] { new Point(0, 0), new Point(1, 0) }, utm,
				new double[] { 1 }, null, true);
		assertEquals(1, both.length);
		// The nearest point of the unit square to (4,1) is (1,1), which is 3 away.
		assertEquals(3, GeometryEngine.distance(square(0, 0, 1), new Point(4, 1), WGS84), 1e-12);
		Polygon sq = square(0, 0, 4);
		Proximity2DResult near = GeometryEngine.getNearestCoordinate(sq, new Point(5, 2), false);
		assertEquals(new Point(4, 2), near.getCoordinate());
		// (4,2) lies on the edge from vertex 2 at (4,4) to vertex 3 at (4,0), and the expected
		// index is 2.
		assertEquals(2, near.getVertexIndex());
		// A point inside the square comes back as itself.
		assertEquals(new Point(1, 1), GeometryEngine.getNearestCoordinate(sq, new Point(1, 1), false).getCoordinate());
		assertEquals(new Point(4, 4), GeometryEngine.getNearestVertex(sq, new Point(5, 5)).getCoordinate());
		// Within radius 3 of (4,2) lie (4,4) and (4,0), each at distance 2. (0,0) and (0,4) are
		// about 4.47 away, so two of the at most five results remain.
		Proximity2DResult[] v = GeometryEngine.getNearestVertices(sq, new Point(4, 2), 3, 5);
		assertEquals(2, v.length);
		// A distance in metres on a geographic reference is expected to throw.
		assertFails(() -> GeometryEngine.buffer(new Point(0, 0), WGS84, 1, Unit.create(9001)));
	}

	@Test
	public void geodesicLength() {
		Polyline equator = new Polyline();
		equator.startPath(0, 0);
		equator.lineTo(1, 0);
		// One degree along the equator is 111319.49 metres.
		assertEquals(111319.49, GeometryEngine.geodesicLength(equator, WGS84, (LinearUnit) Unit.create(9001)), 0.01);
		Polyline merc = (Polyline) GeometryEngine.project(equator, WGS84, MERC);
		// The same line, projected to Mercator and measured geodesically in kilometres, gives that
		// length divided by 1000.
		assertEquals(111.31949, GeometryEngine.geodesicLength(merc, MERC, (LinearUnit) Unit.create(9036)), 1e-5);
	}

	@Test
	public void spatialReferenceByIdTextAndJson() throws Exception {
		assertTrue(WGS84.isWGS84());
		assertEquals(Unit.UnitType.ANGULAR, WGS84.getUnit().getUnitType());
		// One unit of MERC converts to exactly one metre.
		assertEquals(1.0, ((LinearUnit) MERC.getUnit()).convertToMeters(1), 0);
		assertEquals(SpatialReference.Type.PROJECTED, MERC.getCoordinateSystemType());
		assertEquals(3857, MERC.getLatestID());
		assertEquals(0.001, MERC.getTolerance(), 0);
		// The id 32633 comes from the outer AUTHORITY, and getText keeps the WKT string exactly as
		// given.
		String wkt = "PROJCS[\"WGS_1984_UTM_Zone_33N\",GEOGCS[\"GCS_WGS_1984\",AUTHORITY[\"EPSG\",4326]],AUTHORITY[\"EPSG\",32633]]";
		SpatialReference utm = SpatialReference.create(wkt);
		assertEquals(32633, utm.getID());
		assertEquals(wkt, utm.getText());
		// toJson writes a space after the comma.
		assertEquals("{\"wkid\":102100, \"latestWkid\":3857}", MERC.toJson());
		SpatialReference local = SpatialReference.create("LOCAL_CS[\"x\"]");
		// With no id, getID is -1 and the JSON carries the escaped WKT instead.
		assertEquals(-1, local.getID());
		assertEquals("{\"wkt\":\"LOCAL_CS[\\\"x\\\"]\"}", local.toJson());
		assertEquals("LOCAL_CS[\"x\"]", SpatialReference.fromJson(parser(local.toJson())).getText());
		// The JSON of createLocal reads back as null, and so does a wkid of null.
		assertNull(SpatialReference.fromJson(parser(SpatialReference.createLocal().toJson())));
		// Unknown members such as "x":[1] are skipped.
		assertEquals(102100, SpatialReference.fromJson(parser("{\"wkid\":102100,\"x\":[1]}")).getID());
		assertNull(SpatialReference.fromJson(parser("{\"wkid\":null}")));
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// A Java serialization round trip keeps the id.
		new java.io.ObjectOutputStream(bytes).writeObject(utm);
		Object back = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(32633, ((SpatialReference) back).getID());
	}
}
