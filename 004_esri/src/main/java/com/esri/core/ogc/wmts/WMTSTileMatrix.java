package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Point;

import java.io.Serializable;

/**
 * One level of a tile matrix set: its scale, origin (top left corner), tile size in pixels and
 * size in tiles.
 */
public class WMTSTileMatrix implements Serializable {

	private static final long serialVersionUID = 1L;

	String identifier;
	double scaleDenominator;
	Point topLeftCorner;
	int tileWidth;
	int tileHeight;
	int matrixWidth;
	int matrixHeight;

	public String getIdentifier() {
		return identifier;
	}

	public double getScaleDenominator() {
		return scaleDenominator;
	}

	public Point getTopLeftCorner() {
		return topLeftCorner;
	}

	public int getTileWidth() {
		return tileWidth;
	}

	public int getTileHeight() {
		return tileHeight;
	}

	public int getMatrixWidth() {
		return matrixWidth;
	}

	public int getMatrixHeight() {
		return matrixHeight;
	}
}
