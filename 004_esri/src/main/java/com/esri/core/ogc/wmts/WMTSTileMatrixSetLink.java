package com.esri.core.ogc.wmts;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The link from a layer to a tile matrix set, with the layer's limits per tile matrix.
 */
public class WMTSTileMatrixSetLink implements Serializable {

	private static final long serialVersionUID = 1L;

	String tileMatrixSetIdentifier;
	final Map<String, WMTSTileMatrixLimits> limits = new HashMap<String, WMTSTileMatrixLimits>();

	public String getTileMatrixSetIdentifier() {
		return tileMatrixSetIdentifier;
	}

	/** Null when the layer covers the whole tile matrix. */
	public WMTSTileMatrixLimits getTileMatrixLimitsById(String tileMatrixId) {
		return limits.get(tileMatrixId);
	}
}
