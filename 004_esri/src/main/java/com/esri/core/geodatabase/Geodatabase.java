package com.esri.core.geodatabase;

import com.esri.runtime.ArcGISRuntime;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A geodatabase that the native engine holds: a local geodatabase file, or the cache of a feature
 * service table.
 */
public class Geodatabase {

	static {
		ArcGISRuntime.initialize();
	}

	private final long handle;

	/**
	 * Opens a local geodatabase file.
	 *
	 * @throws FileNotFoundException if the file doesn't exist or the engine cannot open it
	 */
	public Geodatabase(String path) throws FileNotFoundException {
		if (path == null || !new File(path).exists())
			throw new FileNotFoundException("Could not find file located at: " + path);
		this.handle = nativeOpen(path);
		if (this.handle == 0L)
			throw new FileNotFoundException("Could not open geodatabase: " + path);
	}

	Geodatabase(long handle) {
		this.handle = handle;
	}

	public long getHandle() {
		return handle;
	}

	native long nativeOpen(String path);
}
