package com.esri.core.tasks.tilepackage;

/**
 * Creates tile layer from a downloaded tile package.
 * 
 * @param <T>
 *            tile layer type.
 */
public interface LocalTileLayerLoader<T> {

	/**
	 * Creates a tile layer from downloaded tile layer workspace.
	 * 
	 * @param tileCachePath
	 *            file system path of the downloaded folder.
	 * @return tile layer.
	 */
	public T createLayer(String tileCachePath);
}
