package com.esri.core.map;

/**
 * How a map service draws one of its layers when it draws dynamic layers: the layer id and the
 * source of its data. Without a source set, the layer draws the service's own map layer of that id.
 */
public class DynamicLayerInfo {

	private final int id;
	private LayerSource layerSource;

	public DynamicLayerInfo(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Null until a source is set. */
	public LayerSource getLayerSource() {
		return layerSource;
	}

	public void setLayerSource(LayerSource layerSource) {
		this.layerSource = layerSource;
	}

	/** One entry of the dynamicLayers parameter, for example {"id":3,"source":{"type":"mapLayer","mapLayerId":3}}. */
	public String toJson() throws Exception {
		String source = layerSource != null ? layerSource.toJson() : "{\"type\":\"mapLayer\",\"mapLayerId\":" + id + "}";
		return "{\"id\":" + id + ",\"source\":" + source + "}";
	}
}
