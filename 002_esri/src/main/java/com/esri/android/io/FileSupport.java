package com.esri.android.io;

import java.io.File;

import android.content.Context;

/** File support of the map: loads the engine library and names the map's cache directory. */
public final class FileSupport {

  private FileSupport() {
  }

  public static void initialize() {
    NativeLibraryLoader.load();
  }

  public static File getCacheDirectory(Context context) {
    return CacheDirectory.getDirectory(context);
  }
}
