package com.esri.core.map;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;

/**
 * How a hillshade scales its slope; written into a raster renderer's JSON as "slopeType".
 */
public enum SlopeType {
	NONE(0);

	private final int value;

	private SlopeType(int value) {
		this.value = value;
	}

	public void toJson(JsonGenerator json) throws IOException {
		json.writeNumberField("slopeType", value);
	}

	public void writeJson(JsonGenerator json) throws IOException {
		toJson(json);
	}
}
