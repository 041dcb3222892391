package com.esri.core.symbol;

/**
 * What a marker's angle is measured against: the screen, or the map (the marker turns with it).
 * The JSON ("angleAlignment") holds the constant's name.
 */
public enum SymbolAlignment {
	SCREEN,
	MAP;

	/**
	 * The alignment of a name in any case; SCREEN for null or an unknown name.
	 */
	public static SymbolAlignment fromString(String value) {
		for (SymbolAlignment alignment : values()) {
			if (alignment.name().equalsIgnoreCase(value)) {
				return alignment;
			}
		}
		return SCREEN;
	}
}
