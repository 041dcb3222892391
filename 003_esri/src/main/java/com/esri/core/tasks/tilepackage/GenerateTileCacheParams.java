package com.esri.core.tasks.tilepackage;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.geoprocessing.GPFeatureRecordSetLayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters for generating tile cache task.
 * 
 */
public class GenerateTileCacheParams extends TaskParameters {
	private static final long serialVersionUID = 1L;

	private boolean _createAsTilePackage;
	private String _levels;
	private Geometry _areaOfInterest;
	private SpatialReference _areaOfInterestSR;

	/**
	 * levels must be non-null, since the loop below iterates it directly.
	 */
	public GenerateTileCacheParams(boolean saveAsTPK, double[] levels, Geometry areaOfInterest,
			SpatialReference inSpatialRef) {
		this._createAsTilePackage = saveAsTPK;

		int i = 0;
		StringBuilder sb = new StringBuilder();
		for (double level : levels) {
			// Joins levels with ";". For example, {1, 2, 3} becomes "1.0;2.0;3.0".
			sb.append(i++ > 0 ? ";" : "");
			sb.append(Double.valueOf(level).toString());
		}

		this._levels = sb.toString();
		this._areaOfInterest = areaOfInterest;
		this._areaOfInterestSR = inSpatialRef;
	}

	/**
	 * Generate request parameters.
	 * 
	 * @return request parameters
	 */
	@Override
	public Map<String, String> generateRequestParams() throws Exception {

		Map<String, String> params = new HashMap<String, String>();
		params.put("tile_package", this._createAsTilePackage ? "true" : "false");
		params.put("export_extent", "DEFAULT");
		params.put("levels", this._levels);

		Polygon areaOfInterest = null;

		// An area of interest that is null, or neither an Envelope nor a Polygon, leaves
		// areaOfInterest null, so no area_of_interest entry is sent.
		if (this._areaOfInterest instanceof Envelope) {
			// Convert envelope into a polygon.
			Polygon polygon = new Polygon();
			Envelope envelope = (Envelope) this._areaOfInterest;
			// The ring runs upper-left, upper-right, lower-right, lower-left, and closeAllPaths
			// joins it back to the start.
			polygon.startPath(envelope.getUpperLeft());
			polygon.lineTo(envelope.getUpperRight());
			polygon.lineTo(envelope.getLowerRight());
			polygon.lineTo(envelope.getLowerLeft());
			polygon.closeAllPaths();
			// Project the polygon to a WGS84 geographic coordinate system.
			areaOfInterest = (Polygon) GeometryEngine.project(polygon, this._areaOfInterestSR,
					SpatialReference.create(4326));
		} else if (this._areaOfInterest instanceof Polygon) {
			// Project the polygon to a WGS84 geographic coordinate system.
			areaOfInterest = (Polygon) GeometryEngine.project(this._areaOfInterest, this._areaOfInterestSR,
					SpatialReference.create(4326));
		}

		if (areaOfInterest != null) {
			GPFeatureRecordSetLayer rsl = new GPFeatureRecordSetLayer();
			rsl.setGeometryType(Geometry.Type.POLYGON);
			// The projected polygon becomes the single feature of the record set, with no
			// attributes.
			rsl.addGraphic(new Graphic(areaOfInterest, null));
			// Add feature that defines the area of interest to the request.
			params.put("area_of_interest", rsl.generateValueParams());
		}

		return params;
	}

	/**
	 * Validate that the area of interest geometry contains area.
	 * 
	 * @return true if is valid.
	 */
	@Override
	public boolean validate() {
		// True only when the area-of-interest type counts as an area under Geometry.isArea.
		return this._areaOfInterest != null && Geometry.isArea(this._areaOfInterest.getType().a());
	}
}
