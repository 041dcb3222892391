package com.esri.core.renderer;

import java.io.Serializable;

/**
 * A renderer of a raster layer, handed to the native layer as its JSON.
 */
public interface RasterRenderer extends Serializable {

	public String toJson() throws Exception;
}
