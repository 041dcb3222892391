package com.esri.core.symbol;

/**
 * The style of a text symbol's font, with the name the symbol JSON gives it.
 */
public enum FontStyle {
	NORMAL("normal"),
	ITALIC("italic"),
	OBLIQUE("oblique");

	private final String value;

	private FontStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant of a JSON name, or null for an unknown name.
	 */
	public static FontStyle fromString(String value) {
		for (FontStyle v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		return null;
	}
}
