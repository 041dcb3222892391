package com.esri.core.ogc.wmts;

import java.io.Serializable;

/**
 * The range of tile rows and columns that a layer has in one tile matrix (bounds inclusive).
 */
public class WMTSTileMatrixLimits implements Serializable {

	private static final long serialVersionUID = 1L;

	String tileMatrix;
	int minTileRow;
	int maxTileRow;
	int minTileCol;
	int maxTileCol;

	public int getMinTileRow() {
		return minTileRow;
	}

	public int getMaxTileRow() {
		return maxTileRow;
	}

	public int getMinTileCol() {
		return minTileCol;
	}

	public int getMaxTileCol() {
		return maxTileCol;
	}
}
