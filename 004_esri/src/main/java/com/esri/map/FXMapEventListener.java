package com.esri.map;

import java.util.EventListener;

/**
 * <p>
 * The FXMapEventListener interface extends the default EventListener interface.
 * This interface is used to get notified when the spatial reference of the
 * FXMap instance is set or when the extent of the map changes.
 * </p>
 * 
 */
public interface FXMapEventListener extends EventListener {

	/**
	 * Fired when the spatial reference of the FXMap instance is set.
	 * 
	 */
	public void spatialReferenceSet(FXMapEvent event);

	/**
	 * Fired when the extent of the map changes.
	 * 
	 */
	public void extentChanged(FXMapEvent event);
}
