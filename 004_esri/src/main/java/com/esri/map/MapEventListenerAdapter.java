package com.esri.map;

/**
 * A {@link MapEventListener} that ignores every event; subclasses override the ones they need.
 */
public abstract class MapEventListenerAdapter implements MapEventListener {

	@Override
	public void mapReady(MapEvent event) {
	}

	@Override
	public void mapExtentChanged(MapEvent event) {
	}

	@Override
	public void mapDispose(MapEvent event) {
	}
}
