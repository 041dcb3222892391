package com.esri.core.geometry;

import com.esri.core.internal.util.JsonUtil;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Specifies a spatial reference for geometry objects.
 * 
 * A SpatialReference object stores a well-known ID (WKID) or a well-known
 * text (WKT). If the SpatialReference represents a local coordinate system,
 * it may specify the unit of that coordinate system.
 * 
 */
public class SpatialReference implements Serializable {
	
	/**
	 * Each constant has a fixed numeric code, and toCode and fromCode convert in both directions.
	 */
	public static enum Type {
        LOCAL(0),
        GEOGRAPHIC(1),
        PROJECTED(2);
        
        private Type(int code_) {
            mCode = code_;
        }
                
        private int mCode;        
        
        /**
         * Any code other than 1 or 2 maps to LOCAL rather than throwing.
         */
        public static Type fromCode(int code_) {
            Type r = Type.LOCAL;
            switch (code_) {
                case 0: r =  Type.LOCAL; break;
                case 1: r =  Type.GEOGRAPHIC; break;
                case 2: r =  Type.PROJECTED; break;
                default: r =  Type.LOCAL;
            }
            return r;
        }
             
        public static int toCode(Type type_) {
            return type_.mCode;
        }
    };

	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks an unset WKID or latest WKID; toJson and create treat any value of zero or less as
	 * absent.
	 */
	private int mWKID;

	private int mLatestWKID;

	private String mWKT;

	private Unit mUnit;

	/**
	 * NaN marks a tolerance not yet computed, which getTolerance() fills in on first use.
	 */
	private double mTolerance;

	private SpatialReference mGCS;

	/**
	 * Unset fields stay at -1, null or NaN, so the lazy getters know they must resolve them.
	 */
	protected SpatialReference() {
		mWKID = -1;
		mLatestWKID = -1;
		mWKT = null;
		mUnit = null;
		mTolerance = Double.NaN;
		mGCS = null;
	}

	protected SpatialReference(int wkid_) {
		mWKID = wkid_;
		mLatestWKID = -1;
		mWKT = null;
		mUnit = null;
		mTolerance = Double.NaN;
		mGCS = null;
	}
	
	public SpatialReference(int wkid_, int latestId_) {
		mWKID = wkid_;
		mLatestWKID = latestId_;
		mWKT = null;
		mUnit = null;
		mTolerance = Double.NaN;
		mGCS = null;
	}

	public SpatialReference(String src_) {
		mWKID = -1;
		mLatestWKID = -1;
		mWKT = src_;
		mUnit = null;
		mTolerance = Double.NaN;
		mGCS = null;
	}

	/**
	 * Creates a spatial reference from the specified Well Known ID.
	 * 
	 * 
	 * @param WKID
	 *            Well Known ID.
	 */

	public static SpatialReference create(int WKID) {
		return new SpatialReference(WKID);
	}

	/**
	 * Creates a spatial reference from the Well Known Text (WKT) string name.
	 * 
	 * 
	 * @param WKT
	 *            Well Known Text.
	 */
	public static SpatialReference create(String WKT) {
		SpatialReference sr = new SpatialReference(WKT);
		// nativeGetWKID returns -1 when the text cannot be resolved to a numeric code, leaving
		// only the WKT to identify the reference.
		sr.mWKID = nativeGetWKID(WKT);
		return sr;
	}

	/**
	 * Creates the spatial reference for a local coordinate system.
	 * 
	 * 
	 * @param unit_
	 *            The unit of the coordinate scheme. See com.esri.core.geometry.Unit
	 */
	public static SpatialReference createLocal(Unit unit_) {
		SpatialReference sr = new SpatialReference();
		sr.mUnit = unit_;
		return sr;
	}

	public static SpatialReference createLocal() {
		return new SpatialReference();
	}

	/**
	 * Returns null unless the parser is positioned at an object start. Absent fields stay 0, which
	 * create treats the same as unset.
	 */
	public static SpatialReference fromJson(JsonParser jsonParser_) throws Exception {
		int wkid = 0;
		int latestWKID = 0;
		String wkt = null;

		if (!InternalUtils.isObjectStart(jsonParser_))
			return null;

		while (jsonParser_.nextToken() != JsonToken.END_OBJECT) {

			String name = jsonParser_.getCurrentName();
			jsonParser_.nextToken();// move to value, or START_OBJECT/START_ARRAY

			// Explicit JSON nulls are skipped, so the field keeps its default.
			if (jsonParser_.getCurrentToken() == JsonToken.VALUE_NULL) {
				continue;
			} else if ("wkid".equals(name)) {
				wkid = jsonParser_.getIntValue();
			} else if ("latestWkid".equals(name)) {
				latestWKID = jsonParser_.getIntValue();
			} else if ("wkt".equals(name)) {
				wkt = jsonParser_.getText();
			}
			else {// Ignore unknown field.
				// skipChildren consumes a nested object or array, so the next iteration lands on a
				// field name. On scalar values it does nothing.
				jsonParser_.skipChildren();
			}
		}

		return create(wkid, latestWKID, wkt);
	}


	/**
	 * Creates spatial reference from json data.
	 * 
	 * @param json_ the JSON node; may be null.
	 * @return the spatial reference, or null.
	 */
	public static SpatialReference fromJson(JsonNode json_) {
		SpatialReference result = null;
		if (json_ != null) {
			int wkid = JsonUtil.getIntValue(json_, "wkid", -1);
			int latestWKID = JsonUtil.getIntValue(json_, "latestWkid", -1);
			String wkt = JsonUtil.getStringValue(json_, "wkt");
			result = create(wkid, latestWKID, wkt);
		}
		return result;
	}
	
	/**
	 * A positive WKID takes precedence, with a positive latest ID kept alongside it. The WKT is
	 * used only when the WKID is not positive or creating from it throws IllegalArgumentException.
	 * Without a WKT, that exception propagates. Returns null when neither is usable.
	 */
	private static SpatialReference create(int wkid, int latestWKID, String wkt) {
		try {
			if (wkid > 0) {
				if(latestWKID > 0)
				{
					return new SpatialReference(wkid, latestWKID);
				}
				else
				{
					return SpatialReference.create(wkid);
				}
				
			}
		} catch (IllegalArgumentException ex) {
			if (wkt == null || wkt.length() == 0)
				throw ex;
		}
		if (wkt != null && wkt.length() != 0) {
			return SpatialReference.create(wkt);
		}
		return null;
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
		if (mWKID > 0) {
			jsonGenerator_.writeNumberField("wkid", mWKID);
			// latestWkid is always written and falls back to the WKID. For example, wkid 4326 with
			// latest -1 writes latestWkid 4326.
			jsonGenerator_.writeNumberField("latestWkid", mLatestWKID > 0 ? mLatestWKID : mWKID);
		}
		else {
			// Without a positive WKID, the reference is written by its text alone.
			jsonGenerator_.writeStringField("wkt", mWKT);
		}
		jsonGenerator_.writeEndObject();
	}
	
	/**
	 * Serializes spatial reference to JSON string.
	 * 
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		if (mWKID > 0) {
			sb.append("{\"wkid\":").append(mWKID).append(", \"latestWkid\":").append(mLatestWKID > 0 ? mLatestWKID : mWKID).append("}");
		}
		else {
			// Double quotes are backslash-escaped so they don't end the JSON string early.
			if (mWKT == null)
				sb.append("{\"wkt\":null}");
			else
				sb.append("{\"wkt\":\"").append(mWKT.replace("\"", "\\\"")).append("\"}");	
		}
		return sb.toString();
	}

	/**
	 * Returns the coordinate system type of this SpatialReference.
	 * 
	 * 
	 * @return The coordinate system type.
	 */
	public Type getCoordinateSystemType() {
		return Type.PROJECTED;
	}

	/**
	 * Returns Well-known ID (WKID) of the spatial reference.
	 * 
	 * 
	 * @return the well-known ID.
	 */
	public int getID() {
		return mWKID;
	}
	
	/**
	 * Returns the latest well-known ID of the spatial reference.
	 * 
	 * 
	 * @return the latest well-known ID.
	 */
	public int getLatestID()
    {
        return mLatestWKID;
    }

	/**
	 * Returns the old Well-known ID (WKID); currently the same as getID().
	 * 
	 * @return the old well-known ID.
	 */
	public int getOldID() {
		return mWKID;
	}

	/**
	 * Returns the well-known text used to create this spatial reference.
	 * 
	 * @return the well-known text.
	 */
	public String getText() {
		return mWKID != -1 || mWKT != null ? mWKT : null;
	}

	/**
	 * Returns the unit of this spatial reference.
	 * 
	 * 
	 * @return the unit of this spatial reference.
	 */
	public Unit getUnit() {
		// Resolved from the WKID on first call and cached. A unit supplied to createLocal is
		// returned unchanged.
		if (mUnit == null) {
			int unitWKID = nativeGetUnit(mWKID);
			mUnit = Unit.create(unitWKID);
		}

		return mUnit;
	}

	/**
	 * Returns Military Grid Reference System representations of the given points.
	 * 
	 * @param gridSize - the grid size.
	   @param gridding - the drawing type.
	   @param addSpaces - whether to add spaces between coordinate letters.
	   @param forceZeros - whether to pad coordinate values with zeros.
	   @param vertices - the points to get MGRS representations of.
	 * @return the MGRS strings, or null if no points were given.
	 */
	public String[] toMilitaryGrid(int gridSize, int gridding, boolean addSpaces, boolean forceZeros, Point[] vertices) {
		// Null or empty input returns null, not an empty array; fromMilitaryGrid does the same.
		if (vertices == null || vertices.length == 0)
			return null;
		// Only X and Y of each point are passed to the native call, as [x, y] rows.
		double[][] temp = new double[vertices.length][2];

		int i = 0;
		for (Point p : vertices) {
			temp[i][0] = p.getX();
			temp[i][1] = p.getY();
			i++;
		}

		String[] grids = nativeToMilitaryGrid(gridSize, gridding, addSpaces, forceZeros, temp, mWKID);
		return grids;
	}

	/**
	 * Get point from Military Grid Reference System representation
	 * 
	 * @param grids  Array of MGRS grids to convert to points.
	 * @param mode   Drawing type.
	 * @return Array of points that represent grids.
	 */
	public Point[] fromMilitaryGrid(String[] grids, int mode) {
		if (grids == null || grids.length == 0)
			return null;
		double[][] temp = nativeFromMilitaryGrid(grids, mode, mWKID);
		ArrayList<Point> pts = new ArrayList<>();
		// Each returned row is read as x at index 0 and y at index 1.
		for (double[] p : temp) {
			Point gp = new Point(p[0], p[1]);
			pts.add(gp);
		}
		Point[] result = pts.toArray(new Point[0]);
		return result;
	}

    /**
     * Returns the tolerance of this spatial reference for the given mode.
     * 
     * @param mode the tolerance mode.
     *            
     * @return the tolerance.
     */
	double getTolerance(int mode) {
		double tolerance = nativeGetTolerance(mWKID, mode);
		return tolerance;
	}

	/**
	 * Returns the coordinate system tolerance.
	 * 
	 * The value is computed on first use and cached.
	 * 
	 * @return the tolerance.
	 */
	public double getTolerance() {
		if (Double.isNaN(mTolerance)) {
			// Mode 0 is the value that gets cached.
			mTolerance = getTolerance(0);
		}

		return mTolerance;
	}

	/**
	 * Returns the geographical coordinate system. For a projected coordinate
	 * system it returns the underlying geographical coordinate system.
	 * 
	 * 
	 * @return the geographical spatial reference.
	 */
	public SpatialReference getGCS() {
		// The GCS is looked up once, and later calls return the same instance.
		if (mGCS == null) {
			int geographicWKID = nativeGetGCS(mWKID);
			mGCS = new SpatialReference(geographicWKID);
		}

		return mGCS;
	}

	/**
	 * Java serialization stores the returned SpatialReferenceSerializer in place of this object.
	 */
	Object writeReplace() throws ObjectStreamException {
		SpatialReferenceSerializer p = new SpatialReferenceSerializer();
		p.setSpatialReferenceByValue(this);
		return p;
	}

	static int nativeGetWKID(String wkt) {
		try {
			CoordSys coordSys = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.WKT, wkt);
			// Any failure, including a code that parseInt rejects, yields -1, the unset marker.
			return coordSys != null ? Integer.parseInt(coordSys.getCode()) : -1;
		} catch (Throwable ex) {
			return -1;
		}
	}

	static native String nativeGetWKT(int wkid);

	static native int nativeGetUnit(int wkid);

	static native int nativeGetCoordinateSystemType(int wkid);

	static native int nativeGetOldID(int wkid);

	static native int nativeGetLatestID(int wkid);

	static native String[] nativeToMilitaryGrid(int gridSize, int gridding, boolean addSpaces, boolean forceZeros,
			double[][] temp, int wkid);

	static native double[][] nativeFromMilitaryGrid(String[] grids, int mode, int wkid);

	static native double nativeGetTolerance(int wkid, int mode);

	static native int nativeGetGCS(int wkid);
}
