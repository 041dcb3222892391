package com.esri.core.renderer;

/**
 * How a class breaks renderer normalizes a value before it looks up its break, with the name the
 * renderer JSON gives it ("normalizationType").
 */
public enum NormalizationType {
	None("esriNormalizeNone"),
	ByField("esriNormalizeByField"),
	ByLog("esriNormalizeByLog"),
	ByPercentOfTotal("esriNormalizeByPercentOfTotal");

	private final String value;

	private NormalizationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The type of a JSON name; None for null or an unknown name.
	 */
	public static NormalizationType fromString(String value) {
		for (NormalizationType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return None;
	}
}
