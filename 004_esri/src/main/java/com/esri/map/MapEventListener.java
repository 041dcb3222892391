package com.esri.map;

import java.util.EventListener;

/**
 * Receives the life cycle events of a {@link JMap} (see {@link MapEvent}).
 */
public interface MapEventListener extends EventListener {

	/**
	 * Fired when the map has a spatial reference and is ready.
	 */
	public void mapReady(MapEvent event);

	/**
	 * Fired when the extent of the map changes.
	 */
	public void mapExtentChanged(MapEvent event);

	/**
	 * Fired when the map is disposed.
	 */
	public void mapDispose(MapEvent event);
}
