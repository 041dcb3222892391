/*
 * Converts between Java values and JSON using Jackson's streaming parser and generator, sharing
 * one static JsonFactory and one ObjectMapper across all calls. Attribute maps travel in two JSON
 * shapes: an array of {"n","v","t"} objects whose numeric type code lets jniJsonToMap rebuild the
 * Java type that mapToJniJson wrote, and a plain JSON object read by parseHashMap and written by
 * writeHashMap. Most parse methods expect the parser to sit on the value's opening token already,
 * and they leave it on the matching closing token so callers can keep reading. Renderers and
 * symbols are built by reflection from the "type" field of a JSON tree. The remaining helpers map
 * geometry type strings, colors, font sizes, number arrays and global IDs to and from their JSON
 * forms.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * JSON parsing helper class.
 * 
 */

public class JsonUtil implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 * shared objects - Jackson ObjectMapper and JsonFactory - used for JSON
	 * parsing and generation
	 */
	static final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Parsers and generators from this factory carry no ObjectMapper, whereas toJson, arrayToJson
	 * and graphicToJson create a MappingJsonFactory each time they run.
	 */
	static final JsonFactory jsonFactory = new JsonFactory();

	/*
	 * Geometry types in JSON string format
	 */
	private final static String esriGeometryPoint = "esriGeometryPoint";
	private final static String esriGeometryMultipoint = "esriGeometryMultipoint";
	private final static String esriGeometryPolyline = "esriGeometryPolyline";
	private final static String esriGeometryPolygon = "esriGeometryPolygon";
	private final static String esriGeometryEnvelope = "esriGeometryEnvelope";
	private final static String esriGeometryMultiPatch = "esriGeometryMultiPatch";

	/**
	 * These codes are written as the "t" field by mapToJniJson and read back by jniJsonToMap, so
	 * both methods must agree on every value.
	 */
	private final static int ATTRIBUTE_TYPE_STRING = 0;
	private final static int ATTRIBUTE_TYPE_INT = 1;
	private final static int ATTRIBUTE_TYPE_DOUBLE = 2;
	private final static int ATTRIBUTE_TYPE_LONG = 3;
	private final static int ATTRIBUTE_TYPE_BOOLEAN = 4;
	private final static int ATTRIBUTE_TYPE_FLOAT = 5;
	private final static int ATTRIBUTE_TYPE_DATE = 6;
	private final static int ATTRIBUTE_TYPE_CALENDAR = 7;	
	/** The type of a null value. */
	private final static int ATTRIBUTE_TYPE_NULL = 10;
	

	// //////////////////////////////////////////////////
	//
	// Map<> <-> JNI JSON string
	//
	// //////////////////////////////////////////////////

	public static Map<String, Object> jniJsonToMap(String json) {
		// A LinkedHashMap keeps the entries in the order they appear in the JSON array.
		Map<String, Object> map = new LinkedHashMap<String, Object>();

		// A null string yields an empty map, not null.
		if (json == null) {
			return map;
		}
		JsonParser jp = null;

		try {
			jp = getJsonParser(json);
		} catch (IOException e) {
			e.printStackTrace();
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			return map;
		}

		JsonToken t = null;
		try {
			t = jp.getCurrentToken();
			// If the parser has not started yet, the first token is read here; anything other than
			// an array makes the method return null, which differs from the empty map returned for
			// null input.
			if (t == null) {
				t = jp.nextToken();
				if (t != JsonToken.START_ARRAY) {
					return null;
				}
			} else if (t != JsonToken.START_ARRAY) {
				return null;
			}

			// arrays of key-value JSON objects
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				// These are declared inside the loop, so each array element starts with no name,
				// value or type.
				String name = null;
				String value = null;
				int type = -1;

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					// Advancing to the value token is what lets getText or getIntValue below read
					// the value rather than the field name.
					t = jp.nextToken(); // move to the value
					
					if ("n".equals(fieldName)) {
						// field "n" name
						name = jp.getText();
					} else if ("v".equals(fieldName)) {
						// field "v" value
						value = jp.getText();
					} else if ("t".equals(fieldName)) {
						// field "t" type
						type = jp.getIntValue();
					} else {
						// Unknown fields are skipped whole, including any nested object or array,
						// so the loop stays aligned on this element's fields.
						jp.skipChildren();
					}
					
					// The entry is stored once all three fields have been seen, in any order. A
					// null written for "v" reads back as the text "null", so value is not null and
					// type code 10 then stores a real null.
					if (name != null && value != null && type != -1) {// put into map
																		
						switch (type) {
						case ATTRIBUTE_TYPE_STRING:
							map.put(name, value);
							break;
							
						case ATTRIBUTE_TYPE_INT:
							// For example {"n":"age","v":"42","t":1} stores Integer 42; text that
							// fails to parse throws NumberFormatException, which ends the whole
							// parse with only the entries stored so far.
							map.put(name, Integer.valueOf(Integer.parseInt(value)));
							break;
															
						case ATTRIBUTE_TYPE_DOUBLE:
							map.put(name, Double.valueOf(Double.parseDouble(value)));
							break;
							
						case ATTRIBUTE_TYPE_FLOAT:
							map.put(name, Float.valueOf(Float.parseFloat(value)));
							break;
							
						case ATTRIBUTE_TYPE_LONG:
							map.put(name, Long.valueOf(Long.parseLong(value)));
							break;
							
						case ATTRIBUTE_TYPE_BOOLEAN:
							// Boolean.valueOf yields true only for "true" in any letter case;
							// every other text gives false.
							map.put(name, Boolean.valueOf(value));
							break;

						case ATTRIBUTE_TYPE_DATE: // Saved as Number of milliseconds since January 1, 1970, 00:00:00 GMT

							map.put(name, new Date(Long.parseLong(value)));
							break;
							
						case ATTRIBUTE_TYPE_CALENDAR:
							// The Calendar uses the default time zone and locale, and only its
							// instant comes from the stored milliseconds.
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis( Long.parseLong(value) );
							map.put(name, c );
							break;

						case ATTRIBUTE_TYPE_NULL:
							map.put(name, null);
							break;
							
						default:
							// An unrecognised type code keeps the raw text as a String.
							map.put(name, value);
							break;
						}

					}// put map
				}
			}// iterate all feature field maps
		} catch (JsonParseException jpe) {
			// Every failure is printed and swallowed, so callers get a partial map rather than an
			// exception.
			jpe.printStackTrace();
		} catch (JsonProcessingException jpe) {
			jpe.printStackTrace();
		} catch (IOException jpe) {
			jpe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return map;
	}

	public static String mapToJniJson(Map<String, Object> map) {
		StringWriter writer = null;
		
		// A null or empty map returns null rather than the text "[]".
		if (map != null && !map.isEmpty()) {
			writer = new StringWriter();
			JsonGenerator jgen = null;
			try {
				jgen = getJsonGenerator(writer);
				jgen.writeStartArray();
				Object value;
				// Array order follows the map's iteration order, which jniJsonToMap preserves on
				// the way back.
				for (String k : map.keySet()) {
					jgen.writeStartObject();
					value = map.get(k);

					jgen.writeFieldName("n");
					jgen.writeString(k);
					
					jgen.writeFieldName("v");
					if( value != null ) {						 
						// Each value is written as text in "v" and its Java type as a code in "t";
						// for example Double 1.5 becomes {"n":k,"v":"1.5","t":2}.
						if( value instanceof Double) {
							jgen.writeString( ((Double) value).toString());
							jgen.writeFieldName("t");
							jgen.writeObject(new Integer(ATTRIBUTE_TYPE_DOUBLE));
						} else if( value instanceof Float) {
	                		jgen.writeString( ((Float) value).toString());
	                		jgen.writeFieldName("t");
	                		jgen.writeObject(new Integer(ATTRIBUTE_TYPE_FLOAT));
						} else if( value instanceof Integer) {
	                		jgen.writeString( ((Integer) value).toString());
	                		jgen.writeFieldName("t");
	                		jgen.writeObject(new Integer(ATTRIBUTE_TYPE_INT));
						} else if( value instanceof Long) {
	                		jgen.writeString( ((Long) value).toString());
	                		jgen.writeFieldName("t");
	                		jgen.writeObject(new Integer(ATTRIBUTE_TYPE_LONG));
						} else if( value instanceof Boolean) {
							jgen.writeString( value.equals(Boolean.TRUE)? "true":"false");
							jgen.writeFieldName("t");
							jgen.writeObject(new Integer(ATTRIBUTE_TYPE_BOOLEAN));
						} else if( value instanceof String) {
							jgen.writeString( String.valueOf(value));
							jgen.writeFieldName("t");
							jgen.writeObject(new Integer(ATTRIBUTE_TYPE_STRING));
						} else if( value instanceof Date) {
							// Dates and Calendars are stored as epoch milliseconds, so the Unix
							// epoch becomes "0".
							jgen.writeString( String.valueOf(((Date)value).getTime()) );
							jgen.writeFieldName("t");
							jgen.writeObject(new Integer(ATTRIBUTE_TYPE_DATE));
						} else if( value instanceof Calendar) {
							jgen.writeString( String.valueOf(((Calendar)value).getTimeInMillis()) );
							jgen.writeFieldName("t");
							jgen.writeObject(new Integer(ATTRIBUTE_TYPE_CALENDAR));
						} else {
							// Any other type is written through String.valueOf with the string
							// code, so it reads back as a String; a Short 5, for example, returns
							// as "5".
							jgen.writeString( String.valueOf(value));
							jgen.writeFieldName("t");
							jgen.writeObject(new Integer(ATTRIBUTE_TYPE_STRING));
						}
					} else {
						// A null value is written as a JSON null with code 10, and jniJsonToMap
						// turns that back into a null entry.
						jgen.writeNull();
						jgen.writeFieldName("t");
						jgen.writeObject(new Integer(ATTRIBUTE_TYPE_NULL));
					}

					jgen.writeEndObject();
				}//iterate map keys

				jgen.writeEndArray();
				
			} catch (JsonGenerationException jge) {
				// Clearing the writer makes a failed generation return null instead of partial
				// JSON.
				writer = null;
				jge.printStackTrace();
			} catch (JsonProcessingException jpe) {
				writer = null;
				jpe.printStackTrace();
			} catch (IOException jpe) {
				writer = null;
				jpe.printStackTrace();
			} finally {
				// The finally block closes the generator before the return reads the buffer, which
				// flushes any output still buffered in the generator.
				if (jgen != null) {
					try {
						jgen.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}// closing json generator
			}
		} // not null Map
		
		return ((writer == null ) ? null : writer.getBuffer().toString());
	}

	// //////////////////////////////////////////////////
	//
	// SpatialReference
	//
	// //////////////////////////////////////////////////
	/**
	 * Compare two Spatial References, compare WKID first and then compare WKT
	 */
	public final static boolean compareSpatialReference(SpatialReference a,
			SpatialReference b) {

		// The same reference, including two nulls, counts as equal.
		if (a == b) {
			return true;
		}

		if (a == null || b == null) {
			return false;
		}

		// compare wkid
		if ((a.getID() > 0 && b.getID() > 0)) {
			if (a.getID() == b.getID()) {
				return true;
			}
			// compare web mercator
			else if (isWebMercator(a.getID()) && isWebMercator(b.getID())) {
				return true;
			}
		}
		// compare wkt
		if (a.getText() != null && b.getText() != null) {
			return a.getText().equals(b.getText());
		}
		return false;
	}

	/**
	 * Web mercator codes treated as the same spatial reference:
	 * 102113, 3785, 102100, 3857
	 */
	private final static boolean isWebMercator(int code) {
		if (code == 102113 || code == 3785 || code == 102100 || code == 3857) {
			return true;
		}
		return false;
	}

	// //////////////////////////
	//
	// JSON Object, Array parser
	//
	// //////////////////////////
	public final static void parseHashMap(JsonParser jp,
			Map<String, Object> map) throws IOException {
		// With asStringDataType false, nested objects and arrays are skipped and their keys map to
		// null.
		parseHashMap(jp, map, false);
	}

	public final static void parseHashMap(JsonParser jp,
			Map<String, Object> map, boolean asStringDataType)
			throws IOException {

		// The parser must already be on the object's START_OBJECT; otherwise neither the map nor
		// the parser changes. On return the parser sits on the matching END_OBJECT.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return;
		}

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			String str_value = null;
			Object value = null;
			try {
				// move to |value|
				switch (jp.nextToken()) {
				case START_OBJECT:
				case START_ARRAY:
					if (asStringDataType) {

						// read everything from this START_OBJECT or START_ARRAY
						// and return it
						// as String type
						JsonNode node = jp.readValueAsTree();
						str_value = node.toString();

						value = str_value;
					} else {
						jp.skipChildren();
					}
					break;

				case VALUE_NUMBER_INT:
					// For example 3000000000 exceeds Integer.MAX_VALUE, so it ends up in the catch
					// below and is stored as a Long.
					value = Integer.valueOf(jp.getIntValue());
					break;
				case VALUE_NUMBER_FLOAT:
					value = Double.valueOf(jp.getDoubleValue());
					break;
				case VALUE_NULL:
					break;
				case VALUE_TRUE:
				case VALUE_FALSE:
					value = Boolean.valueOf(jp.getBooleanValue());
					break;
				default:
					// Strings and any other scalar tokens are stored as their text.
					value = jp.getText();
					break;
				}
			} catch (JsonParseException e) {
				// integer values too large for int are read as long
				if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					value = Long.valueOf(jp.getLongValue());
				} else {
					value = jp.getText();
				}
			}

			// JSON nulls and skipped containers are stored as explicit null entries; when a field
			// name repeats, the last value wins.
			map.put(fieldName, value);
		}

	}// ::parseHashMap

	public final static String writeHashMap(Map<String, Object> map)
			throws IOException {
		// A null or empty map returns null rather than "{}".
		if (map != null && !map.isEmpty()) {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = getJsonGenerator(sw);

			jg.writeStartObject();

			Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Object> entry = it.next();

				// Entries with a null key are left out of the output.
				if (entry.getKey() != null) {

					if (entry.getValue() != null) {
						// Only Integer, Float, Double and Boolean become typed JSON values;
						// anything else, such as a Long or a Date, is written as its toString
						// text, so Long 7 becomes "7".
						if (entry.getValue() instanceof Integer) {
							jg.writeNumberField(entry.getKey(),
									((Integer) entry.getValue()).intValue());
							continue;
						}
						if (entry.getValue() instanceof Float) {
							jg.writeNumberField(entry.getKey(),
									((Float) entry.getValue()).floatValue());
							continue;
						}
						if (entry.getValue() instanceof Double) {
							jg.writeNumberField(entry.getKey(),
									((Double) entry.getValue()).doubleValue());
							continue;
						}
						if (entry.getValue() instanceof Boolean) {
							jg.writeBooleanField(entry.getKey(),
									(Boolean) entry.getValue());
							continue;
						}

						jg.writeStringField(entry.getKey(), entry.getValue()
								.toString());
					} else
						jg.writeNullField(entry.getKey());
				}
			}

			jg.writeEndObject();

			// Closing flushes the generator into the StringWriter; reading the writer before this
			// could return truncated JSON.
			jg.close();

			return sw.toString();

		} else {
			return null;
		}
	}// :: writeHashMap

	public final static void writeMap(ObjectOutputStream os,
			Map<String, Object> map) throws IOException {
		if (map != null) {
			// The layout is a count followed by alternating key and value objects, and readMap
			// reads it in that same order. A null map is written as count 0 and reads back as an
			// empty map. Every key and value must be serializable by ObjectOutputStream.
			os.writeInt(map.size());

			Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Object> entry = it.next();
				os.writeObject(entry.getKey());
				os.writeObject(entry.getValue());
			}
		} else {
			os.writeInt(0);
		}
	}

	public final static Map<String, Object> readMap(ObjectInputStream os)
			throws IOException, ClassNotFoundException {

		Map<String, Object> map = new LinkedHashMap<String, Object>();

		int length = os.readInt();

		// A zero or negative count gives an empty map.
		if (length > 0) {

			for (int i = 0; i < length; i++) {
				// Java evaluates arguments left to right, so the key is read before the value,
				// matching the order writeMap wrote them.
				map.put((String) os.readObject(), os.readObject());
			}
			return map;

		} else {
			return map;
		}
	}// ::readMap

	public final static JsonNode parseUnknownObject(JsonParser jp)
			throws Exception {
		if (jp == null)
			return null;

		// readTree consumes the whole value, so the parser ends up past it.
		return objectMapper.readTree(jp);
	}

	public final static boolean isObjectStart(JsonParser jp) throws Exception {

		// A parser that has not started is advanced by one token as a side effect; otherwise the
		// parser is not moved.
		JsonToken t = jp.getCurrentToken();
		if (t == null) {
			t = jp.nextToken();
			return (t == JsonToken.START_OBJECT) ? true : false;
		} else {
			return (t == JsonToken.START_OBJECT) ? true : false;
		}
	}

	public final static String toJson(Object obj) throws Exception {

		StringWriter sw = new StringWriter();
		// A MappingJsonFactory gives the generator an ObjectMapper codec, so writeObject can
		// serialize maps, lists and beans.
		MappingJsonFactory f = new MappingJsonFactory();

		JsonGenerator jg = f.createJsonGenerator(sw);

		jg.writeObject(obj);

		// Closing the generator flushes its output before the buffer is read.
		jg.close();
		sw.close();

		return sw.getBuffer().toString();
	}

	public final static String arrayToJson(Object obj) throws Exception {
		final StringWriter sw = new StringWriter();

		// A new ObjectMapper and factory are created on each call instead of using the shared
		// ones.
		ObjectMapper mapper = new ObjectMapper();

		final MappingJsonFactory f = new MappingJsonFactory();
		JsonGenerator jg = f.createJsonGenerator(sw);

		mapper.writeValue(jg, obj);

		jg.close();
		sw.close();

		return sw.getBuffer().toString();
	}

	public final static String arrayToJsonString(Object[] array, String separator)
			throws Exception {

		StringBuilder valuesList = null;
		// The output is each element's String.valueOf joined by the separator, without quotes, and
		// a space is used when the separator is null. For example {1,"a",null} with "," gives
		// 1,a,null. A null array returns null, and an empty array returns "".
		if (array != null) {
			valuesList = new StringBuilder();
			boolean start = true;
			for (Object ite : array) {
				if( start ) {
					start = false;
				} else {
					valuesList.append(separator==null? " ":separator);
				}
				valuesList.append( ite );			
			}
		}

		return (valuesList == null ? null : valuesList.toString());
	}


	public final static Geometry parseGeometry(JsonParser jp) {
		// Only the geometry is returned; the spatial reference parsed with it is dropped.
		MapGeometry mg = GeometryEngine.jsonToGeometry(jp);

		return mg == null ? null : mg.getGeometry();
	}
	
	public final static MapGeometry parseMapGeometry(JsonParser jp) {
		return GeometryEngine.jsonToGeometry(jp);
	}

	public final static Geometry.Type toGeometryType(String shapeType) {

		// Matching is exact and case-sensitive; null or an unknown string gives null.
		if (esriGeometryPoint.equals(shapeType)) {
			return Geometry.Type.POINT;
		}
		if (esriGeometryMultipoint.equals(shapeType)) {
			return Geometry.Type.MULTIPOINT;
		}
		if (esriGeometryPolyline.equals(shapeType)) {
			return Geometry.Type.POLYLINE;
		}
		if (esriGeometryPolygon.equals(shapeType)) {
			return Geometry.Type.POLYGON;
		}
		if (esriGeometryEnvelope.equals(shapeType)) {
			return Geometry.Type.ENVELOPE;
		}
		if (esriGeometryMultiPatch.equals(shapeType)) {
			return Geometry.Type.MULTIPATCH;
		}

		return null;
	}

	/**
	 * This is the reverse of the method above; a type with no string form, such as LINE, gives
	 * null.
	 */
	public final static String toGeometryType(Geometry.Type shapeType) {
		String esriShapeType = null;

		if (Geometry.Type.POINT.equals(shapeType)) {
			esriShapeType = esriGeometryPoint;
		} else if (Geometry.Type.MULTIPOINT.equals(shapeType)) {
			esriShapeType = esriGeometryMultipoint;
		} else if (Geometry.Type.POLYLINE.equals(shapeType)) {
			esriShapeType = esriGeometryPolyline;
		} else if (Geometry.Type.POLYGON.equals(shapeType)) {
			esriShapeType = esriGeometryPolygon;
		} else if (Geometry.Type.ENVELOPE.equals(shapeType)) {
			esriShapeType = esriGeometryEnvelope;
		} else if (Geometry.Type.MULTIPATCH.equals(shapeType)) {
			esriShapeType = esriGeometryMultiPatch;
		}

		return esriShapeType;
	}

	// ///////////////////////////////////////
	//
	// Symbologies renderers
	//
	// ///////////////////////////////////////
	public final static Renderer<?> parseRenderer(JsonParser jp) throws Exception {
		Renderer rd = null;

		// The whole renderer object is consumed from the parser into a tree.
		JsonNode node = objectMapper.readTree(jp);
		JsonNode type = node != null ? node.get("type") : null;
		if (type != null) {
			// getTextValue gives null for a non-text "type", in which case no branch matches and
			// null is returned.
			String type_string = type.getTextValue();

			// JavaSE classes
			if ("simple".equals(type_string)) {
				// The class is loaded by name and must have a public constructor taking a
				// JsonNode; any reflection failure propagates to the caller.
				rd = (Renderer) Class.forName("com.esri.core.renderer.SimpleRenderer").getConstructor(JsonNode.class).newInstance(node);
			} else if ("uniqueValue".equals(type_string)) {
				rd = (Renderer) Class.forName("com.esri.core.renderer.UniqueValueRenderer").getConstructor(JsonNode.class).newInstance(node);
			} else if ("classBreaks".equals(type_string)) {
				rd = (Renderer) Class.forName("com.esri.core.renderer.ClassBreaksRenderer").getConstructor(JsonNode.class).newInstance(node);
			}
			// Native Dictionary Renderer, created from its native handle
			else if ("dictionary".equals(type_string)) {
				JsonNode handleNode = node != null ? node.get("handle") : null;

				// A "dictionary" renderer is built from the number in its "handle" field; without
				// that field, the method returns null.
				if (handleNode == null) {

					return null;
				} else {
					Constructor<?> ctor = null;
					// constructor is not public
					ctor = Class.forName("com.esri.core.renderer.DictionaryRenderer").getDeclaredConstructor(Long.class);
					// getDeclaredConstructor finds a non-public constructor, but newInstance would
					// throw IllegalAccessException unless it is made accessible first.
					ctor.setAccessible(true);
					
					rd = (Renderer) ctor.newInstance(Long.valueOf(handleNode.getLongValue()));
				}

			}
		}

		// An unrecognised type string returns null.
		return rd;
	}

	public final static Symbol parseSymbol(JsonParser jp) throws Exception {
		// readTree consumes the whole symbol object before the tree is dispatched on its "type".
		JsonNode node = objectMapper.readTree(jp);

		return parseSymbol(node);
	}

	// ///////////////////////////////////////
	//
	// Symbologies
	//
	// ///////////////////////////////////////
	@SuppressWarnings("unchecked")
	private final static Symbol parseSymbol(JsonNode node) throws Exception {
		Symbol symbol = null;

		JsonNode type = node != null ? node.get("type") : null;
		if (type != null) {

			String type_string = type.getTextValue();

			if ("esriTS".equals(type_string)) {
				// Each symbol class must expose a public constructor taking a JsonNode; a type
				// other than these five returns null.
				symbol = (Symbol) Class.forName("com.esri.core.symbol.TextSymbol").getConstructor(JsonNode.class).newInstance(node);
			} else if ("esriSMS".equals(type_string)) {
				symbol = (Symbol) Class.forName("com.esri.core.symbol.SimpleMarkerSymbol").getConstructor(JsonNode.class).newInstance(node);
			} else if ("esriSLS".equals(type_string)) {
				symbol = (Symbol) Class.forName("com.esri.core.symbol.SimpleLineSymbol").getConstructor(JsonNode.class).newInstance(node);
			} else if ("esriSFS".equals(type_string)) {
				symbol = (Symbol) Class.forName("com.esri.core.symbol.SimpleFillSymbol").getConstructor(JsonNode.class).newInstance(node);
			} else if ("esriPMS".equals(type_string)) {
				symbol = (Symbol) Class.forName("com.esri.core.symbol.PictureMarkerSymbol").getConstructor(JsonNode.class).newInstance(node);
			}
		}

		return symbol;
	}

	// ///////////////////////////////////////
	//
	// Marshalling objects to Native JSON format
	//
	// ///////////////////////////////////////

	public static String graphicToJson(Graphic graphic, SpatialReference sr)
			throws IOException {

		// Delegates with the geometry included.
		return graphicToJson(graphic, sr, true);

	}

	public static String graphicToJson(Feature graphic, SpatialReference sr, boolean includeGeometry)
			throws IOException {

		StringWriter sw = new StringWriter();
		MappingJsonFactory f = new MappingJsonFactory();
		JsonGenerator jg = null;

		jg = f.createJsonGenerator(sw);

		jg.writeStartObject();

		// The output has the form {"attributes":{...},"geometry":...}. The attributes field is
		// left out when the map is empty, but getAttributes must not return null.
		if (!graphic.getAttributes().isEmpty()) {

			Map<String, Object> graphicAttr = graphic.getAttributes();
			jg.writeFieldName("attributes");
			// writeObject can serialize the map because this generator comes from a
			// MappingJsonFactory.
			jg.writeObject(graphicAttr);
		}

		if (graphic.getGeometry() != null && includeGeometry) {
			jg.writeFieldName("geometry");
			// The geometry JSON text is inserted unchanged, expressed in the sr argument rather
			// than any reference held by the feature.
			jg.writeRawValue(GeometryEngine.geometryToJson(sr,
					graphic.getGeometry()));
		}

		jg.writeEndObject();

		jg.close();

		return sw.getBuffer().toString();

	}

	public static void mapGeometryToJson(JsonGenerator jg, MapGeometry mg, String fieldName)
			throws IOException {

		// This writes a field name, so the generator must currently be inside an object.
		jg.writeFieldName(fieldName);
		jg.writeRawValue(GeometryEngine.geometryToJson(mg.getSpatialReference(),
				mg.getGeometry()));

	}

	public static Graphic graphicFromJson(JsonParser jp) throws Exception {
		
		// The parser must be on the graphic's START_OBJECT; otherwise the method returns null
		// without reading.
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}

		Map<String, Object> graphicAttr = null;
		Geometry geometry = null;
		String fieldName;
		while (jp.nextToken() != JsonToken.END_OBJECT) {

			fieldName = jp.getCurrentName();

			// field type: Geometry or Attributes info
			jp.nextToken(); // move to |{|
			if ("geometry".equals(fieldName)) {
				geometry = JsonUtil.parseGeometry(jp);
			} else if ("attributes".equals(fieldName)) {
				// A HashMap is used here, so attribute order from the JSON is not preserved.
				graphicAttr = new HashMap<String, Object>();
				JsonUtil.parseHashMap(jp, graphicAttr);
			} else {
				jp.skipChildren();
			}
		}

		// geometry or graphicAttr stays null when its field is absent.
		return new Graphic(geometry, null, graphicAttr, null);
	}

	// ///////////////////////////////////////
	//
	// Helpers
	//
	// ///////////////////////////////////////
	public final static JsonGenerator getJsonGenerator(StringWriter sw)
			throws IOException {
		// Parsers and generators come from the shared jsonFactory; the create and is/starts
		// methods below simply delegate to these helpers and to isObjectStart.
		return jsonFactory.createJsonGenerator(sw);
	}

	public final static JsonParser getJsonParser(String jsonString)
			throws IOException {
		return jsonFactory.createJsonParser(jsonString);
	}

	public final static JsonParser createParser(String jsonString) throws IOException {
		return getJsonParser(jsonString);
	}

	public final static JsonGenerator createGenerator(Writer writer) throws IOException {
		return jsonFactory.createJsonGenerator(writer);
	}

	public final static boolean isJsonObject(JsonParser jp) throws Exception {
		return isObjectStart(jp);
	}

	public final static boolean startsObject(JsonParser jp) throws Exception {
		return isObjectStart(jp);
	}

	public static Map<String, Object> jsonToMap(String json) {
		return jniJsonToMap(json);
	}

	public static String mapToJson(Map<String, Object> map) {
		return mapToJniJson(map);
	}

	public static Graphic parseFeature(JsonParser jp) throws Exception {
		return graphicFromJson(jp);
	}

	public final static void parseAttributes(JsonParser jp, Map<String, Object> map) throws IOException {
		parseHashMap(jp, map);
	}

	public final static ObjectMapper getJsonObjectMapper() {
		return objectMapper;
	}

	public final static String getStringValue(JsonNode node, String fieldName) {
		String value = null;

		// node must not be null; a field that is present but not text yields null, because
		// getTextValue returns null for non-text nodes.
		JsonNode fieldNode = node.get(fieldName);
		if (fieldNode != null) {
			value = fieldNode.getTextValue();
		}
		return value;
	}

	public final static void setStringValue(JsonGenerator jgen, String fieldName,
			String writeValue) throws Exception {
		if (writeValue != null) {
			jgen.writeStringField(fieldName, writeValue);
		}
	}

	public final static int getIntValue(JsonNode node, String fieldName,
			int defaultValue) {
		int value = defaultValue;
		JsonNode fieldNode = node.get(fieldName);
		// The default applies only when the field is absent.
		if (fieldNode != null) {
			value = fieldNode.getIntValue();
		}

		return value;
	}

	public final static void setIntValue(JsonGenerator jgen, String fieldName,
			int value) throws Exception {
		jgen.writeNumberField(fieldName, value);
	}

	public final static float getFloatValue(JsonNode node, String fieldName,
			float defaultValue) {
		double value = defaultValue;
		JsonNode fieldNode = node.get(fieldName);
		if (fieldNode != null) {
			// The value is read as a double and then narrowed to float on return.
			value = fieldNode.getDoubleValue();
		}

		return (float) value;
	}

	public final static void setFloatValue(JsonGenerator jgen,
			String fieldName, float value) throws Exception {
		jgen.writeNumberField(fieldName, value);
	}

	public final static int getColorValue(JsonNode node, String fieldName,
			int defaultValue) {
		int colorArgb = defaultValue;

		JsonNode fieldNode = node.get(fieldName);

		// The JSON array is ordered [r,g,b,a] and needs at least four elements. For example
		// [255,0,0,255] gives 0xFFFF0000.
		if (fieldNode != null && fieldNode instanceof ArrayNode) {
			ArrayNode arrayNode = (ArrayNode) fieldNode;
			colorArgb = argb(arrayNode.get(3).getIntValue(),
					arrayNode.get(0).getIntValue(), arrayNode.get(1).getIntValue(),
					arrayNode.get(2).getIntValue());
		}
		return colorArgb;
	}

	private final static int argb(int a, int r, int g, int b) {
		// Components are shifted without masking, so each one is expected to lie between 0 and
		// 255.
		return (a << 24 | r << 16 | g << 8 | b);
	}

	public final static void setColorValue(JsonGenerator jgen,
			String fieldName, int colorARGB) throws Exception {
		jgen.writeArrayFieldStart(fieldName);
		// Because >> keeps the sign, masking with 0xff is what stops an alpha of 128 or more from
		// coming out negative. For example 0x80FF0000 is written as [255,0,0,128], the order
		// getColorValue reads.
		jgen.writeNumber((colorARGB >> 16) & 0xff); // Red
		jgen.writeNumber((colorARGB >> 8) & 0xff); // Green
		jgen.writeNumber(colorARGB & 0xff); // Blue
		jgen.writeNumber((colorARGB >> 24) & 0xff); // Alpha
		jgen.writeEndArray();
	}

	public final static float getFontSizeValue(JsonNode node, String fieldName,
			float defaultValue) {
		double value = defaultValue;

		JsonNode fieldNode = node.get(fieldName);
		if (fieldNode != null) {
			// The size is read from a nested object, as in {"font":{"size":12}}; if either level
			// is missing, the default is kept.
			fieldNode = fieldNode.get("size");
			if (fieldNode != null)
				value = fieldNode.getDoubleValue();
		}

		return (float) value;
	}

	public final static void setFontSizeValue(JsonGenerator jgen,
			String fieldName, float fontSize) throws Exception {
		// A zero or negative size writes nothing, and a positive size is truncated to an int, so
		// 10.7 is written as 10.
		if (fontSize > 0) {
			jgen.writeObjectFieldStart(fieldName);
			jgen.writeNumberField("size", (int) fontSize);
			jgen.writeEndObject();
		}
	}

	public final static double[] parseDoubles(JsonParser jp)
			throws IOException, JsonParseException {

		double[] arrays = null;

		// The parser must be on START_ARRAY; on return it sits on END_ARRAY, and each element must
		// be a number.
		if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
			List<Double> data = new ArrayList<Double>();

			while (jp.nextToken() != JsonToken.END_ARRAY) {
				data.add(Double.valueOf(jp.getDoubleValue()));
			}

			// An empty array returns null rather than a zero-length array.
			if (!data.isEmpty()) {
				arrays = new double[data.size()];
				int i = 0;
				for (Double iterable_element : data) {
					arrays[i++] = iterable_element.doubleValue();
				}

				return arrays;
			} else {
				return arrays;
			}

		}

		return arrays;
	}

	public final static JsonParser getJsonParser(byte[] b)
			throws JsonParseException, IOException {
		// A null byte array gives a null parser.
		return b == null ? null : jsonFactory.createJsonParser(b);
	}

	public final static FeatureTemplate.DRAWING_TOOL geometryTypeToDrawingtool(
			Geometry.Type geometryType) {

		FeatureTemplate.DRAWING_TOOL tool = FeatureTemplate.DRAWING_TOOL.NONE;

		// A null type maps to NONE.
		if (geometryType != null)
			switch (geometryType) {

			case POINT:
			case MULTIPOINT:
				tool = FeatureTemplate.DRAWING_TOOL.POINT;
				break;
			case LINE:
			case POLYLINE:
				tool = FeatureTemplate.DRAWING_TOOL.LINE;
				break;
			case ENVELOPE:
			case POLYGON:
				tool = FeatureTemplate.DRAWING_TOOL.POLYGON;
				break;
			case MULTIPATCH:
			default:
				tool = FeatureTemplate.DRAWING_TOOL.NONE;
				break;
			}

		return tool;
	}

	public static UUID parseGlobalID(String strTagFull) {
		UUID id = null;

		if (strTagFull != null) {
			String strTag = strTagFull.toString();

			// Both "{...}" and bare UUID text are accepted; when the text starts with '{', the
			// first and last characters are removed. UUID.fromString throws
			// IllegalArgumentException on malformed text.
			if (strTag.charAt(0) == '{') {
				strTag = strTag.substring(1, strTag.length() - 1);// remove {}
			}
			id = UUID.fromString(strTag);
		}

		return id;
	}

	public static String encodeGlobalID(UUID id) {
		// The id must not be null; the result is the upper-case UUID in braces, which
		// parseGlobalID accepts.
		return '{' + id.toString().toUpperCase() + '}';
	}

}
