package com.esri.core.map;

/**
 * How a raster's pixels are resampled, for example into its pyramid levels.
 */
public enum ResamplingProcessType {
	NEAREST_NEIGHBOR(0), BILINEAR(1), CUBIC(2);

	private final int value;

	private ResamplingProcessType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
