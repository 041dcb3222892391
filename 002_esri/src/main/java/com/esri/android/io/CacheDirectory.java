package com.esri.android.io;

import java.io.File;

import android.content.Context;

/** The folder of the map's tile caches: "ArcGIS" under the application's cache directory. */
public final class CacheDirectory {

  private CacheDirectory() {
  }

  public static File getDirectory(Context context) {
    File dir = new File(context.getCacheDir(), "ArcGIS");
    dir.mkdirs();
    return dir;
  }
}
