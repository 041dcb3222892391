package com.esri.core.map;

/**
 * The "type" names of the data sources, as the JSON writes them.
 */
public enum DataSourceType {
	raster, joinTable
}
