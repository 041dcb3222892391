package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Provides the results from a batch geocoding operation.
 * 
 */
public class BatchGeocodeResult {

	/**
	 * Stays null when the response has no spatialReference key or when it parses to null.
	 */
	private SpatialReference _spatialReference;
	private List<LocatorGeocodeResult> _locations = new ArrayList<LocatorGeocodeResult>();

	void setSpatialReference(SpatialReference spatialReference) {
		_spatialReference = spatialReference;
	}

	/**
	 * Determines the SpatialReference.
	 * 
	 * @return The SpatialReference.
	 */
	public SpatialReference getSpatialReference() {
		return _spatialReference;
	}

	/**
	 * Gets the list of geocode results.
	 * <p>
	 * Details about each result can be obtained from the returned
	 * {@link com.esri.core.tasks.geocode.LocatorGeocodeResult} instances.
	 * 
	 * @return The list of geocode results.
	 */
	public List<LocatorGeocodeResult> getLocations() {
		// Returns the internal list itself, so changes made by the caller show up in this result.
		return _locations;
	}

	/**
	 * Creates a new instance of BatchGeocodeResult from a JSON response.
	 * 
	 */
	public static BatchGeocodeResult fromJson(JsonParser parser)
			throws Exception {
		// The parser must already sit on the opening brace of the result object. Anything else is
		// rejected before any key is read.
		if (!JsonUtil.isObjectStart(parser)) {
			throw (new EsriServiceException("This response cannot be parsed."));
		}
		BatchGeocodeResult result = new BatchGeocodeResult();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			// Moves from the key to its value, which the branches below then read.
			parser.nextToken();
			if ("spatialReference".equals(key)) {
				SpatialReference sr = SpatialReference.fromJson(parser);
				if (sr != null)
					result.setSpatialReference(sr);
			} else if ("locations".equals(key)) {
				// Each token up to the closing bracket starts one location. Entries that parse to
				// null are dropped, so the list can be shorter than the JSON array.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					LocatorGeocodeResult locgr = LocatorGeocodeResult
							.fromJson(parser);
					if (locgr != null)
						result._locations.add(locgr);
				}
			} else {
				// skip if not recognized
				parser.skipChildren();
			}
		}
		return result;
	}

}
