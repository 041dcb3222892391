/*
 * Builds the request parameters for a find call on a geocoding service. generateRequestParams
 * starts from the caller's extraParams, then sets outFields, and adds outSR and searchExtent only
 * when their inputs are present.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FindParameters extends TaskParameters {
	
	private static final long serialVersionUID = 1L;
	
	private static final String outFieldsKey = "outFields";
	private static final String searchExtentKey = "searchExtent";
	private static final String outSRKey = "outSR";
	private static final String scoreValue = "Score";
	private static final String comma = ",";
	private static final String wildcard = "*";

	/**
	 * List of output fields to include while geocoding
	 */
	public List<String> outFieldNames;

	/**
	 * Spatial reference of the output addresses
	 */
	public SpatialReference outSpatialReference = null;

	/**
	 * Spatial reference of the search extent
	 */
	public SpatialReference extentSpatialReference = null;

	/**
	 * Extent of the geocoding search
	 */
	public Envelope searchExtent = null;

	/**
	 * The address attributes to be geocoded
	 */
	public Map<String, String> extraParams;

	@Override
	public Map<String, String> generateRequestParams() throws Exception {

		Map<String, String> requestParameters = new LinkedHashMap<String, String>();
		// extraParams must be non-null, because putAll throws NullPointerException on null. The
		// entries below are put afterwards, so they replace any outFields, outSR or searchExtent
		// given here.
		requestParameters.putAll(extraParams);

		StringBuilder oForm = new StringBuilder();
		// outFields includes Score unless a wildcard is requested: null gives Score, a list
		// holding * gives *, and [Addr, City] gives Score,Addr,City.
		if (outFieldNames == null)
			oForm.append(scoreValue);
		else {
			if (outFieldNames.contains(wildcard))
				oForm.append(wildcard);
			else {
				oForm.append(scoreValue);
				for (String o : outFieldNames)
					oForm.append(comma).append(o);
			}
		}
		requestParameters.put(outFieldsKey, oForm.toString());

		if (outSpatialReference != null)
			requestParameters.put(outSRKey, String.valueOf(outSpatialReference.getID()));

		// The extent is sent only if it is non-empty and has a spatial reference to serialize it
		// with, written as JSON by GeometryEngine.
		if (searchExtent != null && !searchExtent.isEmpty() && extentSpatialReference != null)
			requestParameters.put(searchExtentKey, GeometryEngine.geometryToJson(extentSpatialReference, searchExtent));

		return requestParameters;
	}

	@Override
	public boolean validate() {
		return true;
	}

}
