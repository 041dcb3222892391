package com.esri.map;

/**
 * <p>
 * The FXMapEvent class corresponds to an event that is fired when the spatial
 * reference of a FXMap instance is set or its extent is changed.
 * <p>
 * The map instance that triggered the event can be obtained with the
 * getMap method.
 * <p>
 */
public class FXMapEvent {
	private FXMap map;

	/**
	 * Instantiates the FXMapEvent object with a map instance.
	 * 
	 * @param map
	 *            the map that fired the event.
	 */
	FXMapEvent(FXMap map) {
		// Package-private, so only com.esri.map code creates these. The map is set only here.
		this.map = map;
	}

	/**
	 * Returns the event source object.
	 * 
	 * @return Returns FXMap instance that fired the event.
	 */
	public FXMap getMap() {
		return this.map;
	}
}
