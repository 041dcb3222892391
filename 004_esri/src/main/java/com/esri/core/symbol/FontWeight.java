package com.esri.core.symbol;

/**
 * The weight of a text symbol's font, with the name the symbol JSON gives it.
 */
public enum FontWeight {
	NORMAL("normal"),
	BOLD("bold"),
	BOLDER("bolder"),
	LIGHTER("lighter");

	private final String value;

	private FontWeight(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant of a JSON name, or null for an unknown name.
	 */
	public static FontWeight fromString(String value) {
		for (FontWeight v : values()) {
			if (v.value.equalsIgnoreCase(value)) {
				return v;
			}
		}
		return null;
	}
}
