package com.esri.core.internal.color;

import java.awt.Color;

/**
 * Converts between AWT colors and the packed 0xAARRGGBB integers that the native engine takes.
 */
public final class ColorUtil {

	private ColorUtil() {
	}

	public static Color fromInt(int argb) {
		return new Color(argb, true);
	}

	public static int toInt(Color color) {
		return color.getRGB();
	}
}
