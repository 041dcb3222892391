package com.esri.core.raster;

import java.io.Serializable;

/**
 * A source of raster data for a raster layer or a renderer, known to the native engine by its id
 * (0: none).
 */
public abstract class RasterSource implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract long getId();

	public abstract void dispose();
}
