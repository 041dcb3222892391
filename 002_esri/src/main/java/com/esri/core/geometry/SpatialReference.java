package com.esri.core.geometry;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The SpatialReference instances are immutable so they can be safely shared
 * between different geometries without risk of unexpected changes of a single
 * instance influencing all other instances.
 */
public class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1;
	/**
	 * Coordinate system type
	 */
	public enum Type {
		LOCAL(0), GEOGRAPHIC(1), PROJECTED(2);

		private int code;

		private Type(int code) {
			this.code = code;
		}

		public static Type fromCode(int code) {
			switch (code) {
			case 0:
				return LOCAL;
			case 1:
				return GEOGRAPHIC;
			case 2:
				return PROJECTED;
			default:
				// Any unrecognized code falls back to LOCAL instead of failing.
				return LOCAL;
			}
		}

		public static int toCode(Type type) {
			return type.code;
		}
	}

	public static int WKID_WGS84;
	public static int WKID_WGS84_WEB_MERCATOR;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;

	static{
		// The engine must be initialized before any native method of this class runs. The ID
		// constants are assigned here, after that call, and are not final, so code can reassign
		// them.
		GeometryEngine.initialize(); // initialize the engine before any native call
	    WKID_WGS84 = 4326;
	    WKID_WGS84_WEB_MERCATOR = 102113;
	    WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;
	    WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10 = 3857;
	}
	
	
	
	/**
	 * -1 marks a reference with no well-known ID; getText, getLatestID, getOldID and
	 * getPannableExtent test for it.
	 */
	private int wkid = -1;
	private String wktext = null;
	private Unit unit = null;
	private double tolerance = Double.NaN;
	private SpatialReference gcs = null;

	/**
	 * Cannot be constructed by the user.
	 */
	protected SpatialReference() {
	}

	protected SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	public SpatialReference(String wktext) {
		this.wktext = wktext;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	/**
	 * Construct a new spatial reference. It is immutable and therefore can be
	 * safely shared between geometries.
	 * 
	 * @param wktext
	 *            The well known text of the spatial reference.
	 */
	public static SpatialReference create(String wktext) {
		SpatialReference sr = new SpatialReference(wktext);
		// The ID is resolved from the text, so create(String) may yield a reference that also has
		// a wkid.
		sr.wkid = nativeGetWKID(wktext);
		return sr;
	}

	/**
	 * Creates a local spatial reference. It is immutable and therefore can be
	 * safely shared between geometries.
	 * 
	 * @param unit
	 *            unit of the local space measurement system.
	 */
	public static SpatialReference createLocal(Unit unit) {
		SpatialReference sr = new SpatialReference();
		sr.unit = unit;
		return sr;
	}

	/**
	 * Creates a local spatial reference. It is immutable and therefore can be
	 * safely shared between geometries.
	 */
	public static SpatialReference createLocal() {
		return new SpatialReference();
	}

	public static SpatialReference fromJson(JsonParser parser) throws Exception {
		int wkid = 0;
		String wkt = null;

		if (!JsonObjectStartChecker.isStartObject(parser))
			return null;

		// Loop ends at the matching END_OBJECT; each pass reads one field name and then steps onto
		// its value.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();

			parser.nextToken();
			// Fields with a JSON null value are ignored, so they keep their defaults (0 for wkid,
			// null for wkt).
			if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
				continue;

			if ("wkid".equals(name)) {
				wkid = parser.getIntValue();
			} else if ("wkt".equals(name)) {
				wkt = parser.getText();
			} else {
				// skip the value of an unknown field
				parser.skipChildren();
			}
		}

		SpatialReference sr = null;
		// Only a positive wkid is used; 0, the default when the field is absent, is ignored.
		if (wkid > 0) {
			try {
				sr = SpatialReference.create(wkid);
			} catch (IllegalArgumentException e) {
				// A rejected wkid is tolerated only when a non-empty wkt can be used instead;
				// otherwise the exception propagates.
				if (wkt == null || wkt.length() == 0)
					throw e;
			}
		}

		// Null is returned when neither a usable wkid nor a non-empty wkt was found.
		if (sr == null && wkt != null && wkt.length() != 0)
			sr = SpatialReference.create(wkt);
		return sr;
	}

	/**
	 * Serializes spatial reference to JSON.
	 * 
	 * @param jsonGenerator_
	 * @throws IOException 
	 */
	public void toJson(JsonGenerator jsonGenerator_) throws IOException {
		jsonGenerator_.writeFieldName("spatialReference");
		jsonGenerator_.writeStartObject();
		if (wkid > 0) {
			jsonGenerator_.writeNumberField("wkid", wkid);
			// latestWkid is always written and falls back to the WKID. For example, wkid 4326 with
			// latest -1 writes latestWkid 4326.
			jsonGenerator_.writeNumberField("latestWkid", getLatestID() > 0 ? getLatestID() : wkid);
		}
		else {
			// Without a positive WKID, the reference is written by its text alone.
			jsonGenerator_.writeStringField("wkt", wktext);
		}
		jsonGenerator_.writeEndObject();
	}
	
	/**
	 * Serializes spatial reference to JSON string.
	 * 
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		if (wkid > 0) {
			sb.append("{\"wkid\":").append(wkid).append(", \"latestWkid\":").append(getLatestID() > 0 ? getLatestID() : wkid).append("}");
		}
		else {
			// Double quotes are backslash-escaped so they don't end the JSON string early.
			if (wktext == null)
				sb.append("{\"wkt\":null}");
			else
				sb.append("{\"wkt\":\"").append(wktext.replace("\"", "\\\"")).append("\"}");	
		}
		return sb.toString();
	}

	static native int nativeGetWKID(String wkt);

	static native String nativeGetWKT(int wkid);

	static native int nativeGetUnit(int wkid);

	static native int nativeGetCoordinateSystemType(int wkid);

	static native int nativeGetOldID(int wkid);

	static native int nativeGetLatestID(int wkid);

	static native String[] nativeToMilitaryGrid(int mgrsConversionMode,
			int numOfDigits, boolean rounding, boolean addSpaces,
			double[][] xyCoords, int wkid);

	static native double[][] nativeFromMilitaryGrid(String[] mgrsStrings,
			int mgrsConversionMode, int wkid);

	static native double nativeGetTolerance(int wkid, int level);

	static native int nativeGetGCS(int wkid);

	static native double[] nativeGetPannableExtent(int wkid);

	public Type getCoordinateSystemType() {
		return Type.fromCode(nativeGetCoordinateSystemType(wkid));
	}

	/**
	 * Returns the well-known ID of this spatial reference.
	 */
	public int getID() {
		return wkid;
	}

	/** Equal when the well-known IDs match, or without IDs, the texts. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SpatialReference))
			return false;
		SpatialReference sr = (SpatialReference) o;
		return wkid != -1 ? wkid == sr.wkid : sr.wkid == -1 && java.util.Objects.equals(wktext, sr.wktext);
	}

	@Override
	public int hashCode() {
		return wkid != -1 ? wkid : java.util.Objects.hashCode(wktext);
	}

	public int getLatestID() {
		return (wkid == -1) ? (-1) : nativeGetLatestID(wkid);

	}

	public int getOldID() {
		return (wkid == -1) ? (-1) : nativeGetOldID(wkid);
	}

	/**
	 * Return the ESRI WKT (Well Known Text) representation of the Spatial
	 * Reference.
	 * 
	 */
	public String getText() {
		// The text is produced from the wkid on first use and cached in wktext; null only when
		// there is neither text nor ID.
		if (wktext == null && wkid == -1)
			return null;
		else if (wktext == null)
			wktext = nativeGetWKT(wkid);
		return wktext;
	}

	public Unit getUnit() {
		// The unit is looked up from the wkid once and then cached.
		if (unit == null) {
			unit = Unit.create(nativeGetUnit(wkid));
		}
		return unit;
	}

	/**
	 * Convert input point coordinates to Military Grid Reference System (MGRS).
	 * Input vertices are given in this SpatialReference.
	 * 
	 * @param mgrsConversionMode
	 *            MGRS conversion mode
	 * @param numOfDigits
	 * @param rounding
	 * @param addSpaces
	 * @param coordinates
	 */
	public String[] toMilitaryGrid(int mgrsConversionMode, int numOfDigits,
			boolean rounding, boolean addSpaces, Point[] coordinates) {
		// Null or empty input gives null, not an empty array.
		if (coordinates == null || coordinates.length == 0)
			return null;

		// One row per point, holding x at index 0 and y at index 1.
		double[][] xyCoordinates = new double[coordinates.length][2];
		int i = 0;
		for (Point coord : coordinates) {
			xyCoordinates[i][0] = coord.getX();
			xyCoordinates[i][1] = coord.getY();
			i++;
		}
		return nativeToMilitaryGrid(mgrsConversionMode, numOfDigits, rounding,
				addSpaces, xyCoordinates, wkid);
	}

	/**
	 * Convert from Military Grid Reference System (MGRS) to coordinate values
	 * of this SpatialReference.
	 * 
	 * @param mgrsStrings
	 * @param mgrsConversionMode
	 */
	public Point[] fromMilitaryGrid(String[] mgrsStrings, int mgrsConversionMode) {
		// Null or empty input gives null, not an empty array.
		if (mgrsStrings == null || mgrsStrings.length == 0)
			return null;
		double[][] res = nativeFromMilitaryGrid(mgrsStrings, mgrsConversionMode, wkid);
		ArrayList<Point> list = new ArrayList<Point>();
		for (double[] xy : res) {
			list.add(new Point(xy[0], xy[1]));
		}
		return list.toArray(new Point[0]);
	}

	double queryTolerance(int level) {
		return nativeGetTolerance(wkid, level);
	}

	public double getTolerance() {
		// NaN means not yet queried. Level zero is cached, but a NaN from the native call is
		// re-queried on every call.
		if (Double.isNaN(tolerance))
			tolerance = queryTolerance(0);// using level zero
		return tolerance;
	}

	/**
	 * Returns the geographic coordinate system associated with this spatial
	 * reference. The result is cached.
	 */
	public SpatialReference getGCS() {
		// Looked up once; the cached instance carries only the ID.
		if (gcs == null) {
			int gcswkid = nativeGetGCS(wkid);
			gcs = new SpatialReference(gcswkid);
		}
		return gcs;
	}

	/**
	 * Returns the extent within which pan operation maintains valid map
	 * coordinates, or null if this spatial reference has no well-known ID or
	 * no such extent is available.
	 */
	public Envelope getPannableExtent() {
		if (wkid != -1) {
			double[] pannableExtent = nativeGetPannableExtent(wkid);
			// Only a result of exactly four values forms an envelope; anything else gives null.
			if (pannableExtent != null && pannableExtent.length == 4) {
				return new Envelope(pannableExtent[0], pannableExtent[1],
						pannableExtent[2], pannableExtent[3]);
			}
		}
		return null;
	}

	/**
	 * Returns true if this spatial reference is of type WGS84, false otherwise.
	 */
	public boolean isWGS84() {
		return (wkid == SpatialReference.WKID_WGS84);
	}

	/**
	 * Returns true if this spatial reference is of one of the Web Mercator
	 * types (either auxiliary sphere or ellipsoid), false otherwise.
	 */
	public boolean isAnyWebMercator() {
		return ((wkid == SpatialReference.WKID_WGS84_WEB_MERCATOR) ||
				(wkid == SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE) || 
				(wkid == SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10));
	}

	/**
	 * Java serialization writes a SerializedSpatialReference proxy in place of this object.
	 */
	Object writeReplace() throws ObjectStreamException {
		SerializedSpatialReference instance = new SerializedSpatialReference();
		instance.setSpatialReference(this);
		return instance;
	}
	
}
