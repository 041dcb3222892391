package com.esri.core.geodatabase;

import com.esri.runtime.ArcGISRuntime;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A GeoPackage file that the native engine holds open; its tables are {@link GeopackageFeatureTable}s.
 */
public class Geopackage {

	static {
		ArcGISRuntime.initialize();
	}

	private final long handle;

	/**
	 * @throws FileNotFoundException if the file doesn't exist or the engine cannot open it
	 */
	public Geopackage(String path) throws FileNotFoundException {
		if (path == null || !new File(path).exists())
			throw new FileNotFoundException("Could not find file located at: " + path);
		this.handle = nativeOpen(path);
		if (this.handle == 0L)
			throw new FileNotFoundException("Could not open GeoPackage: " + path);
	}

	public long getHandle() {
		return handle;
	}

	native long nativeOpen(String path);
}
