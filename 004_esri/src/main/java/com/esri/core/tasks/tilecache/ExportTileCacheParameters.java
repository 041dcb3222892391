/*
 * Holds the settings for a tile cache export request and turns them into server request parameters
 * or a JSON string, and back. The constructor joins the level array into one semicolon-separated
 * string, which generateRequestParams, toJson and fromJson pass on unchanged.
 * generateRequestParams turns an envelope or polygon area of interest into a WGS84 polygon wrapped
 * in a feature record set. validate only checks that an area geometry is set. equals and hashCode
 * compare the area by geometry, the spatial reference by its ID and the other fields by value.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.annotations.Beta;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.geoprocessing.GPFeatureRecordSetLayer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parameters for a Generate task. Defines several settings, such as the output
 * format, the level of details, and the area for which the tiles are to be
 * created.
 * 
 */
@Beta
public class ExportTileCacheParameters extends TaskParameters {
	/**
	 * These keys name the same values both in the request parameter map and in the JSON written by
	 * toJson and read by fromJson.
	 */
	private static final String EXPORT_BY_FIELD = "exportBy";

	private static final String AREA_OF_INTEREST_FIELD = "area_of_interest";
	private static final String LEVELS_FIELD = "levels";
	private static final String TILE_PACKAGE_FIELD = "tile_package";
	private static final long serialVersionUID = 1L;

	private boolean _createAsTilePackage;
	/**
	 * Levels are kept as text with values separated by ';', so the array {0, 1.5} becomes
	 * "0.0;1.5". The string is never parsed back into numbers.
	 */
	private String _levels;

	/**
	 * An enumeration specifying how levels are exported (by
	 * <code>levelId</code>, <code>resolution</code>, or <code>scale</code>).
	 */
	public enum ExportBy {
		/** Export by level ID */
		ID("levelId"),
		/** Export by resolution */
		RESOLUTION("resolution"),
		/** Export by scale */
		SCALE("scale");

		private ExportBy(String value) {
			_value = value;
		}

		public String getValue() {
			return _value;
		}

		/**
		 * Matching is exact and case-sensitive. Any other string, including null, gives null,
		 * which fromJson treats as a sign to keep the current value.
		 */
		public static ExportBy fromString(String value) {
			ExportBy ret = null;
			if ("levelId".equals(value))
				ret = ID;
			else if ("resolution".equals(value))
				ret = RESOLUTION;
			else if ("scale".equals(value))
				ret = SCALE;
			return ret;
		}

		@Override
		public String toString() {
			return _value;
		}

		private String _value;
	};

	/**
	 * Specifies how levels are exported (by <code>levelId</code>,
	 * <code>resolution</code> or <code>scale</code>).
	 */
	private ExportBy _exportBy = ExportBy.ID;
	private Geometry _areaOfInterest;
	/**
	 * The spatial reference the area is expressed in. It is the source for the projection to
	 * WGS84, the context for geometry equality, and only its ID counts in equals and hashCode.
	 */
	private SpatialReference _areaOfInterestSR;

	/**
	 * The constructor that creates a <code>ExportTileCacheParameters</code>
	 * object.
	 * 
	 * @param createAsTilePackage
	 *            Determines whether to make a TPK (vs. simple result that can
	 *            be served out of disk).
	 * @param levels
	 *            An array of levels to include in the output.
	 * @param exportBy
	 *            An enumeration specifying how levels are exported (by
	 *            <code>levelId</code>, <code>resolution</code>, or
	 *            <code>scale</code>).
	 * @param areaOfInterest
	 *            An <code>Envelope</Code> or <code>Polygon</code> geometry
	 *            specifying the area of interest.
	 * @param inSpatialRef
	 * 			The spatial reference of the input <code>Geometry</code>
	 */
	public ExportTileCacheParameters(boolean createAsTilePackage,
			double levels[], ExportBy exportBy, Geometry areaOfInterest,
			SpatialReference inSpatialRef) {
		System.out.println("WARNING: ExportTileCacheParameters is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
		_createAsTilePackage = createAsTilePackage;
		// levelIndex only decides whether a separator goes before a value, so the first level has
		// no leading ';'. An empty array gives an empty string.
		int levelIndex = 0;
		StringBuilder sb = new StringBuilder();
		for (double level : levels) {
			sb.append(levelIndex++ > 0 ? ";" : "");
			sb.append(Double.valueOf(level).toString());
		}
		_levels = sb.toString();
		_exportBy = exportBy;
		_areaOfInterest = areaOfInterest;
		_areaOfInterestSR = inSpatialRef;
	}

	/**
	 * Used only by fromJson, which sets just the fields it finds. Fields that are absent keep
	 * their defaults: false, null and ExportBy.ID.
	 */
	private ExportTileCacheParameters() {
		System.out.println("WARNING: ExportTileCacheParameters is marked as Beta functionality at the 10.2 release. Please send us your feedback on this functionality through the public forums. Please see license information.");
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put(TILE_PACKAGE_FIELD,
				_createAsTilePackage ? "true" : "false");
		// export_extent, optimizeTilesForSize and compressionQuality always get these fixed
		// values; no field controls them.
		requestParams.put("export_extent", "DEFAULT"); //$NON-NLS-1$
		requestParams.put(LEVELS_FIELD, _levels);
		requestParams.put(EXPORT_BY_FIELD, _exportBy.getValue());
		requestParams.put("optimizeTilesForSize", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		requestParams.put("compressionQuality", "80"); //$NON-NLS-1$ //$NON-NLS-2$

		/*
		 * The area of interest is sent as a polygon projected to WGS84.
		 */
		Polygon p = null;
		if (_areaOfInterest instanceof Envelope) {
			p = new Polygon();
			Envelope e = (Envelope) _areaOfInterest;
			// The envelope's four corners are traced from upper left to upper right, lower right
			// and lower left, then closed. This makes a polygon ring, because the record set below
			// only takes polygons.
			p.startPath(e.getUpperLeft());
			p.lineTo(e.getUpperRight());
			p.lineTo(e.getLowerRight());
			p.lineTo(e.getLowerLeft());
			p.closeAllPaths();
			p = (Polygon) GeometryEngine.project(p, _areaOfInterestSR,
					SpatialReference.create(4326));
		} else if (_areaOfInterest instanceof Polygon) {
			p = (Polygon) GeometryEngine.project(_areaOfInterest,
					_areaOfInterestSR, SpatialReference.create(4326));
		}

		// For any other geometry type, or a null area, p stays null and the area_of_interest key
		// is left out of the map.
		if (p != null) {
			GPFeatureRecordSetLayer rs = new GPFeatureRecordSetLayer();
			rs.setGeometryType(Geometry.Type.POLYGON);
			rs.addGraphic(
					new Graphic(p, null));

			// The graphic carries no attributes; the record set's value string holds the single
			// polygon.
			requestParams.put(AREA_OF_INTEREST_FIELD, rs.generateValueParams());
		}

		return requestParams;
	}

	@Override
	public boolean validate() {
		// Only the area is checked; levels and exportBy are not validated here.
		return _areaOfInterest != null
				&& (Geometry.isArea(_areaOfInterest.getType().value()));
	}

	public static ExportTileCacheParameters fromJson(JsonParser jsonParser)
			throws Exception {
		if (!JsonUtil.isObjectStart(jsonParser))
			return null;

		ExportTileCacheParameters params = new ExportTileCacheParameters();
		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();

			// Moves from the field name to its value token before reading it. For unknown keys,
			// skipChildren consumes any nested object or array, so the next loop step lands on the
			// next field name.
			jsonParser.nextToken();
			if (fieldName.equals(TILE_PACKAGE_FIELD)) {
				params._createAsTilePackage = jsonParser.getBooleanValue();
			} else if (fieldName.equals(LEVELS_FIELD)) {
				params._levels = jsonParser.getText();
			} else if (fieldName.equals(EXPORT_BY_FIELD)) {
				ExportBy exportBy = ExportBy.fromString(jsonParser.getText());
				if (exportBy != null)
					params._exportBy = exportBy;
			} else if (fieldName.equals(AREA_OF_INTEREST_FIELD)) {
				// The area arrives as a JSON string, in the form toJson writes it. Its text is
				// parsed again as its own geometry document, which supplies both the geometry and
				// its spatial reference.
				MapGeometry mg = GeometryEngine
						.jsonToGeometry(JsonUtil.createParser(jsonParser.getText()));
				if (mg != null) {
					params._areaOfInterest = mg.getGeometry();
					params._areaOfInterestSR = mg.getSpatialReference();
				}
			} else {
				jsonParser.skipChildren();
			}
		}

		return params;
	}

	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGenerator = JsonUtil.createGenerator(writer);
		jsonGenerator.writeStartObject();

		jsonGenerator.writeBooleanField(TILE_PACKAGE_FIELD,
				_createAsTilePackage);
		jsonGenerator.writeStringField(LEVELS_FIELD, _levels);
		jsonGenerator.writeStringField(EXPORT_BY_FIELD, _exportBy.getValue());
		// The geometry is nested as a string, not as a JSON object, which matches how fromJson
		// reads it back.
		jsonGenerator.writeStringField(AREA_OF_INTEREST_FIELD,
				GeometryEngine.geometryToJson(_areaOfInterestSR,
						_areaOfInterest));
		jsonGenerator.writeEndObject();

		jsonGenerator.close();

		return writer.toString();
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme. The area adds only its vertex coordinates and the
		// spatial reference only its ID, never the object identity.
		final int prime = 31;
		int result = 1;

		result = prime
				* result
				+ ((_areaOfInterest == null) ? 0 : generateGeometryHashcode(_areaOfInterest));

		result = prime * result
				+ ((_areaOfInterestSR == null) ? 0 : _areaOfInterestSR.getID());

		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (_createAsTilePackage ? 1231 : 1237);
		result = prime * result + ((_levels == null) ? 0 : _levels.hashCode());
		result = prime * result
				+ ((_exportBy == null) ? 0 : _exportBy.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		ExportTileCacheParameters that = (ExportTileCacheParameters) obj;
		if (_areaOfInterest == null) {
			if (that._areaOfInterest != null)
				return false;
		} else {
			// Areas are compared geometrically by GeometryEngine in this object's spatial
			// reference, not by object identity.
			if (!GeometryEngine.equals(_areaOfInterest, that._areaOfInterest,
					_areaOfInterestSR))
				return false;
		}

		if (_areaOfInterestSR == null) {
			if (that._areaOfInterestSR != null)
				return false;
		} else {
			// Two spatial references count as equal whenever their IDs match.
			if (that._areaOfInterestSR == null
					|| _areaOfInterestSR.getID() != that._areaOfInterestSR.getID())
				return false;
		}

		if (_createAsTilePackage != that._createAsTilePackage)
			return false;

		if (_levels == null) {
			if (that._levels != null)
				return false;
		} else {
			if (!_levels.equals(that._levels))
				return false;
		}

		if (_exportBy == null) {
			if (that._exportBy != null)
				return false;
		} else {
			if (!_exportBy.equals(that._exportBy))
				return false;
		}

		return true;
	}

	/**
	 * Folds the vertices into the hash in order. Multipaths and multipoints add each point,
	 * envelopes add their four corners, and any other geometry is cast to Point.
	 */
	private int generateGeometryHashcode(Geometry g) {
		final int prime = 31;
		int result = 1;

		if (g != null) {
			if (g instanceof MultiPath) {
				MultiPath mPath = (MultiPath) g;
				for (int i = 0; i < mPath.getPointCount(); i++) {
					result = generatePointHashCode(prime, result,
							mPath.getPoint(i));
				}
			} else if (g instanceof MultiPoint) {
				MultiPoint mPoint = (MultiPoint) g;
				for (int i = 0; i < mPoint.getPointCount(); i++) {
					result = generatePointHashCode(prime, result,
							mPoint.getPoint(i));
				}
			} else if (g instanceof Envelope) {
				Envelope env = (Envelope) g;
				result = generatePointHashCode(prime, result,
						env.getUpperLeft());
				result = generatePointHashCode(prime, result,
						env.getUpperRight());
				result = generatePointHashCode(prime, result,
						env.getLowerLeft());
				result = generatePointHashCode(prime, result,
						env.getLowerRight());
			} else {
				result = generatePointHashCode(prime, result, (Point) g);
			}
		}

		return result;
	}

	private int generatePointHashCode(final int prime, int result,
			Point curPoint) {
		// The X and Y hashes are added without separate weights, so swapping a point's coordinates
		// gives the same result. For example, with result 1 the point (2, 3) gives 31 + hash(2.0)
		// + hash(3.0).
		return prime * result
				+ ((Double) curPoint.getX()).hashCode()
				+ ((Double) curPoint.getY()).hashCode();
	}
}
