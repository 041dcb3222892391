/*
 * Builds the request parameters for a reverse geocode call from a point, a search distance and
 * optional spatial references.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReverseGeocodeParameters extends TaskParameters {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Spatial reference of the input location
	 */
	public SpatialReference locationSpatialReference;

	/**
	 * Spatial reference of the output address
	 */
	public SpatialReference outSpatialReference;

	/**
	 * Distance around the input location that will be searched
	 */
	public double distance;

	/**
	 * The location to geocode
	 */
	public Point location;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {

		Map<String, String> requestParameters = new LinkedHashMap<String, String>();

		String locationStr;
		// location must be set. Without a location spatial reference it is sent as bare x,y, such
		// as 10.5,20.0. With one, it is sent as JSON geometry that carries that reference.
		if (locationSpatialReference == null)
			locationStr = location.getX() + "," + location.getY();
		else
			locationStr = GeometryEngine.geometryToJson(locationSpatialReference, location);
		requestParameters.put("location", locationStr);

		// distance is always sent, formatted by String.valueOf, so the default 0 becomes 0.0 and
		// 100 becomes 100.0.
		requestParameters.put("distance", String.valueOf(distance));

		// outSR carries only the numeric ID of the output spatial reference.
		if (outSpatialReference != null)
			requestParameters.put("outSR", String.valueOf(outSpatialReference.getID()));

		return requestParameters;
	}

	@Override
	public boolean validate() {
		return true;
	}

}
