package com.esri.core.map;

/**
 * The time options of one layer of a map service: its layer uses time, and its data are not
 * cumulative.
 */
public class LayerTimeOptions {

	private final int id;

	public LayerTimeOptions(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** The layer's entry of the export's layerTimeOptions parameter. */
	public String getTimeOptions() {
		return "{\"useTime\":true,\"timeDataCumulative\":false}";
	}
}
