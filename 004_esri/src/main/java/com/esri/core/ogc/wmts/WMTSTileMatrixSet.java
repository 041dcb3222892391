package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A WMTS tiling scheme: its coordinate system, optional bounding box and tile matrices, coarsest
 * first.
 */
public class WMTSTileMatrixSet implements Serializable {

	private static final long serialVersionUID = 1L;

	String identifier;
	SpatialReference supportedCRS;
	Envelope extent;
	final List<WMTSTileMatrix> tileMatrices = new ArrayList<WMTSTileMatrix>();

	public String getIdentifier() {
		return identifier;
	}

	public SpatialReference getSupportedCRS() {
		return supportedCRS;
	}

	/** Null when the capabilities give no bounding box for the set. */
	public Envelope getExtent() {
		return extent;
	}

	public List<WMTSTileMatrix> getTileMatrices() {
		return tileMatrices;
	}
}
