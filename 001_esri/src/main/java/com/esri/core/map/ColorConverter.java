package com.esri.core.map;

/**
 * Converts colours between Android's ARGB ints and the engine's, which hold alpha, blue, green,
 * red: the red and blue bytes change places, both ways.
 */
public final class ColorConverter {

  private ColorConverter() {
  }

  public static int toNativeColor(int argb) {
    return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
  }

  public static int toAndroidColor(int nativeColor) {
    return toNativeColor(nativeColor);
  }
}
