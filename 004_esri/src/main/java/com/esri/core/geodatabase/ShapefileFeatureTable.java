package com.esri.core.geodatabase;

import com.esri.core.table.TableException;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The features of a shapefile.
 */
public class ShapefileFeatureTable extends NativeFeatureTable {

	/**
	 * @param path the .shp file
	 * @throws FileNotFoundException if the file doesn't exist
	 * @throws TableException if the engine cannot read it
	 */
	public ShapefileFeatureTable(String path) throws FileNotFoundException, TableException {
		if (path == null || !new File(path).exists())
			throw new FileNotFoundException("Could not find file located at: " + path);
		open(nativeOpen(path));
	}

	public long getHandle() {
		return handle;
	}

	native long nativeOpen(String path);
}
