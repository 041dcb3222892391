package com.esri.core.geodatabase;

import com.esri.core.table.TableException;

/**
 * A feature table of a GeoPackage, identified by its name.
 */
public class GeopackageFeatureTable extends NativeFeatureTable {
	private final Geopackage geopackage;

	/**
	 * @throws TableException if the GeoPackage has no such feature table
	 */
	public GeopackageFeatureTable(Geopackage geopackage, String tableName) throws TableException {
		this.geopackage = geopackage;
		open(nativeOpenTable(geopackage.getHandle(), tableName));
	}

	public Geopackage getGeopackage() {
		return geopackage;
	}

	native long nativeOpenTable(long geopackageHandle, String tableName);
}
