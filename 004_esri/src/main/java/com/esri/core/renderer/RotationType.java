package com.esri.core.renderer;

/**
 * How a renderer's rotation expression turns symbols, with the name the renderer JSON gives it
 * ("rotationType"): arithmetic (counter-clockwise from east) or geographic (clockwise from north).
 */
public enum RotationType {
	ARITHMETIC("arithmetic"),
	GEOGRAPHIC("geographic");

	private final String value;

	private RotationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The type of a JSON name, or null for an unknown name.
	 */
	public static RotationType fromString(String value) {
		for (RotationType type : values()) {
			if (type.value.equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}
}
