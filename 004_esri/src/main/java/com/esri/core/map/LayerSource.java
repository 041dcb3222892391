package com.esri.core.map;

import java.io.Serializable;

/**
 * The source of a dynamic layer: what the "source" of a dynamic layer's JSON describes.
 */
public abstract class LayerSource implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract String toJson() throws Exception;
}
