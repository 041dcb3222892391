/*
 * Exposes the inherited JsonUtil parsing and writing helpers under further names, so several
 * aliases reach the same code. The parser factories call getJsonParser, the object-start tests
 * call isObjectStart, and the tree readers call parseUnknownObject. A few members do work of their
 * own: a default for a missing string, base64 fields, and booleans, doubles, rounded decimals and
 * double arrays written directly with the Jackson generator.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * JsonUtil under the member names that callers use.
 */
public class JsonHelper extends JsonUtil {

	private static final long serialVersionUID = 1L;

	/**
	 * The string and byte-array names all end in getJsonParser, and the argument type picks the
	 * overload.
	 */
	public static JsonParser parserFromString(String json) throws IOException {
		return getJsonParser(json);
	}

	public static JsonParser parserFromBytes(byte[] json) throws IOException {
		return getJsonParser(json);
	}

	public static JsonParser createParserFromBytes(byte[] json) throws IOException {
		return getJsonParser(json);
	}

	public static JsonParser createParserFromData(byte[] json) throws IOException {
		return getJsonParser(json);
	}

	/**
	 * Builds the parser directly from the inherited jsonFactory instead of through getJsonParser;
	 * the stream is read as the parser advances.
	 */
	public static JsonParser parserFromStream(InputStream in) throws IOException {
		return jsonFactory.createJsonParser(in);
	}

	/**
	 * isStartObject, beginObject and canParse are three names for the same isObjectStart test.
	 */
	public static boolean isStartObject(JsonParser jp) throws Exception {
		return isObjectStart(jp);
	}

	public static boolean beginObject(JsonParser jp) throws Exception {
		return isObjectStart(jp);
	}

	public static boolean canParse(JsonParser jp) throws Exception {
		return isObjectStart(jp);
	}

	/**
	 * readTree and readNode both read the current object through parseUnknownObject.
	 */
	public static JsonNode readTree(JsonParser jp) throws Exception {
		return parseUnknownObject(jp);
	}

	public static JsonNode readNode(JsonParser jp) throws Exception {
		return parseUnknownObject(jp);
	}

	public static String getString(JsonNode node, String fieldName) {
		return getStringValue(node, fieldName);
	}

	public static String getString(JsonNode node, String fieldName, String defaultValue) {
		// The default replaces only a null from getStringValue; an empty string is returned as it
		// is.
		String value = getStringValue(node, fieldName);
		return value != null ? value : defaultValue;
	}

	public static int getInt(JsonNode node, String fieldName, int defaultValue) {
		return getIntValue(node, fieldName, defaultValue);
	}

	public static float getFloat(JsonNode node, String fieldName, float defaultValue) {
		return getFloatValue(node, fieldName, defaultValue);
	}

	/** A base64 field as bytes; null when absent. */
	public static byte[] getBytes(JsonNode node, String fieldName) throws IOException {
		// A missing field gives null from node.get and so a null result; otherwise Jackson decodes
		// a text node's base64 into bytes.
		JsonNode field = node.get(fieldName);
		return field == null ? null : field.getBinaryValue();
	}

	public static void writeString(JsonGenerator jgen, String fieldName, String value) throws Exception {
		setStringValue(jgen, fieldName, value);
	}

	public static void writeInt(JsonGenerator jgen, String fieldName, int value) throws Exception {
		setIntValue(jgen, fieldName, value);
	}

	public static void writeFloat(JsonGenerator jgen, String fieldName, float value) throws Exception {
		setFloatValue(jgen, fieldName, value);
	}

	/**
	 * writeBytes and writeBinaryField both write the bytes as a base64 string field.
	 */
	public static void writeBytes(JsonGenerator jgen, String fieldName, byte[] value) throws IOException {
		jgen.writeBinaryField(fieldName, value);
	}

	public static void writeBinaryField(JsonGenerator jgen, String fieldName, byte[] value) throws IOException {
		jgen.writeBinaryField(fieldName, value);
	}

	public static void writeField(JsonGenerator jgen, String fieldName, String value) throws Exception {
		setStringValue(jgen, fieldName, value);
	}

	public static void writeField(JsonGenerator jgen, String fieldName, boolean value) throws IOException {
		jgen.writeBooleanField(fieldName, value);
	}

	public static void writeField(JsonGenerator jgen, String fieldName, double value) throws IOException {
		jgen.writeNumberField(fieldName, value);
	}

	/** The value rounded to the given number of decimals. */
	public static void writeField(JsonGenerator jgen, String fieldName, double value, int decimals)
			throws IOException {
		// BigDecimal.valueOf starts from the double's shortest decimal text, so 2.345 with 2
		// decimals becomes 2.35 under HALF_UP and not 2.34. A NaN or infinite value throws
		// NumberFormatException.
		jgen.writeNumberField(fieldName, BigDecimal.valueOf(value).setScale(decimals, BigDecimal.ROUND_HALF_UP));
	}

	public static void writeField(JsonGenerator jgen, String fieldName, double[] values) throws IOException {
		// A null array writes nothing, not even the field name, while an empty array writes the
		// field with an empty JSON array.
		if (values == null)
			return;
		jgen.writeArrayFieldStart(fieldName);
		for (double v : values)
			jgen.writeNumber(v);
		jgen.writeEndArray();
	}

	public static Map<String, Object> jsonToAttributes(String json) {
		return jniJsonToMap(json);
	}

	/**
	 * toJson and attributesToJson are the same mapToJniJson call.
	 */
	public static String toJson(Map<String, Object> map) {
		return mapToJniJson(map);
	}

	public static String attributesToJson(Map<String, Object> map) {
		return mapToJniJson(map);
	}

	public static Graphic parseGraphic(JsonParser jp) throws Exception {
		return graphicFromJson(jp);
	}

	public static Renderer<?> toRenderer(JsonParser jp) throws Exception {
		return parseRenderer(jp);
	}

	public static String featureToJson(Feature feature, SpatialReference sr, boolean includeGeometry)
			throws IOException {
		return graphicToJson(feature, sr, includeGeometry);
	}

	public static boolean equalSpatialReferences(SpatialReference a, SpatialReference b) {
		return compareSpatialReference(a, b);
	}
}
