package com.esri.core.symbol;

/**
 * The decoration of a text symbol's font, with the name the symbol JSON gives it.
 */
public enum FontDecoration {
	NONE("none"),
	UNDERLINE("underline"),
	LINE_THROUGH("line-through");

	private final String value;

	private FontDecoration(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant of a JSON name, or null for an unknown name.
	 */
	public static FontDecoration fromString(String value) {
		for (FontDecoration v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		return null;
	}
}
