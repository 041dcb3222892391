/*
 * Checks JSON parsing and serialization for FeatureSet, Graphic and FeatureEditResult using
 * Jackson parsers built by JsonUtil. Each round trip parses a document, writes it back with toJson
 * or graphicToJson, and parses that output again. It then compares attributes, fields, coded-value
 * domains, object ids and geometry. The parser helper moves onto the first token because the
 * fromJson methods are called with the parser already positioned there.
 */
package com.esri.core.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.symbol.SimpleFillSymbol;

import org.codehaus.jackson.JsonParser;
import org.junit.Test;

public class FeatureJsonTest {

	/**
	 * A new parser sits before any token; nextToken moves it onto the opening brace or bracket.
	 */
	static JsonParser parser(String json) throws Exception {
		JsonParser jp = JsonUtil.getJsonParser(json);
		jp.nextToken();
		return jp;
	}

	/**
	 * This is a point query result in wkid 102100 with two features and four fields. AREA is typed
	 * double and FOUNDED is typed date, even though some of their JSON values are plain integers.
	 */
	static final String QUERY_RESULT = "{\"objectIdFieldName\":\"OBJECTID\",\"geometryType\":\"esriGeometryPoint\","
			+ "\"spatialReference\":{\"wkid\":102100},\"displayFieldName\":\"NAME\","
			+ "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\",\"alias\":\"OBJECTID\"},"
			+ "{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\",\"alias\":\"City name\",\"length\":64},"
			+ "{\"name\":\"AREA\",\"type\":\"esriFieldTypeDouble\",\"alias\":\"Area\"},"
			+ "{\"name\":\"FOUNDED\",\"type\":\"esriFieldTypeDate\",\"alias\":\"Founded\"}],"
			+ "\"features\":[{\"attributes\":{\"OBJECTID\":1,\"NAME\":\"Los Angeles\",\"AREA\":1302,\"FOUNDED\":1000},"
			+ "\"geometry\":{\"x\":-13162828.47,\"y\":4035813.37}},"
			+ "{\"attributes\":{\"OBJECTID\":2,\"NAME\":\"Sacramento\",\"AREA\":259.5,\"FOUNDED\":2000},"
			+ "\"geometry\":{\"x\":-13527853.6,\"y\":4666573.9}}]}";

	@Test
	public void featureSetRoundTripsThroughJson() throws Exception {
		FeatureSet fs = FeatureSet.fromJson(parser(QUERY_RESULT));
		assertEquals("City name", fs.getFieldAliases().get("NAME"));
		// FOUNDED is 1000 in the JSON but is typed as a date, so it is expected as a Long, and
		// AREA 1302 as a Double.
		Graphic first = fs.getGraphics()[0];
		// values take their field's type: doubles and dates are normalized
		assertEquals(Double.valueOf(1302), first.getAttributeValue("AREA"));
		assertEquals(Long.valueOf(1000), first.getAttributeValue("FOUNDED"));
		assertEquals(-13162828.47, ((Point) first.getGeometry()).getX(), 1e-6);

		// Attributes must compare equal after serializing and reparsing, so the normalized value
		// types survive toJson.
		FeatureSet again = FeatureSet.fromJson(parser(FeatureSet.toJson(fs)));
		assertEquals(first.getAttributes(), again.getGraphics()[0].getAttributes());
		assertEquals(4, again.getFields().size());
		assertEquals("OBJECTID", again.getObjectIdFieldName());
		// Two object ids are expected, one per feature, from the OBJECTID field.
		assertEquals(2, again.getObjectIds().length);
		assertEquals("Sacramento", again.getGraphics()[1].getAttributeValue("NAME"));

		// an attribute-only table with a coded-value domain also round-trips
		FeatureSet table = FeatureSet.fromJson(parser("{\"fields\":[{\"name\":\"KIND\",\"type\":\"esriFieldTypeString\","
				+ "\"domain\":{\"type\":\"codedValues\",\"name\":\"Kinds\",\"codedValues\":[{\"name\":\"City\",\"code\":\"C\"},"
				+ "{\"name\":\"Town\",\"code\":\"T\"}]}}],\"features\":[{\"attributes\":{\"KIND\":\"C\"}}]}"));
		// The coded values read back as a code-to-name map in declaration order, which the
		// toString comparison relies on.
		Domain kinds = FeatureSet.fromJson(parser(FeatureSet.toJson(table))).getFields().get(0).getDomain();
		assertEquals("{C=City, T=Town}", ((CodedValueDomain) kinds).getCodedValues().toString());

		// the limit reads the first feature only and still consumes the whole set
		JsonParser jp = parser("[" + QUERY_RESULT + ",7]");
		// This moves from the wrapping array's bracket onto the feature set's opening brace.
		jp.nextToken();
		assertEquals(1, FeatureSet.fromJson(jp, 1).getGraphics().length);
		// The next token is 7 only if fromJson left the parser on the set's closing brace, past
		// the unread second feature.
		jp.nextToken();
		assertEquals(7, jp.getIntValue());
	}

	@Test
	public void graphicRoundTripsThroughJson() throws Exception {
		// A closed 10 by 10 square ring in wkid 4326, with attributes, a popup title and a simple
		// fill symbol.
		String json = "{\"geometry\":{\"rings\":[[[0,0],[0,10],[10,10],[10,0],[0,0]]],\"spatialReference\":{\"wkid\":4326}},"
				+ "\"attributes\":{\"NAME\":\"square\",\"RANK\":3},\"popupInfo\":{\"title\":\"x\"},"
				+ "\"symbol\":{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\"}}";
		Graphic g = Graphic.fromJson(parser(json));
		assertEquals(4326, g.getSpatialReference().getID());
		// A graphic parsed from JSON is expected to have id -1.
		assertEquals(-1, g.getId());
		assertTrue(g.getSymbol() instanceof SimpleFillSymbol);
		Polygon square = (Polygon) g.getGeometry();

		// The graphic is serialized with its own spatial reference, so the reparsed copy must
		// still report 4326 and the same point count.
		Graphic back = Graphic.fromJson(parser(JsonUtil.graphicToJson(g, g.getSpatialReference())));
		assertEquals(g.getAttributes(), back.getAttributes());
		assertEquals(square.getPointCount(), ((Polygon) back.getGeometry()).getPointCount());
		assertEquals(4326, back.getSpatialReference().getID());
		// An array where an object is expected yields null rather than an exception.
		assertNull(Graphic.fromJson(parser("[]")));
	}

	@Test
	public void editResultsCarryTheirError() throws Exception {
		// A failed edit keeps its object id and exposes the nested error's code and description.
		FeatureEditResult failed = FeatureEditResult.fromJson(parser(
				"{\"objectId\":5,\"success\":false,\"error\":{\"code\":1000,\"description\":\"Invalid geometry\"}}"));
		assertFalse(failed.isSuccess());
		assertEquals(5, failed.getObjectId());
		assertEquals(1000, failed.getError().getCode());
		assertEquals("Invalid geometry", failed.getError().getDescription());
	}
}
