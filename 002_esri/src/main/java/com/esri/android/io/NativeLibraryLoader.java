package com.esri.android.io;

/**
 * Loads the native engine library once, before the first native call of a map, layer or symbol
 * class. Here that library is the stand-in built from stubs/native (libruntimecore_java).
 */
public final class NativeLibraryLoader {

  private static boolean loaded;

  private NativeLibraryLoader() {
  }

  public static synchronized void load() {
    if (!loaded) {
      System.loadLibrary("runtimecore_java");
      loaded = true;
    }
  }
}
