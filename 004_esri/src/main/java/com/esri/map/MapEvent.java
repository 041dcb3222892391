package com.esri.map;

import com.esri.core.geometry.Envelope;

import java.awt.AWTEvent;

/**
 * Consists of static focused map life cycle events fired by JMap.
 * <p>
 * Map fires these events to let user components or listeners know when the map
 * initialization or disposal is completed, so that they can act accordingly.
 * 
 */
public class MapEvent extends AWTEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Marks start of map events.
	 */
	public static final int MAPEVENT_FIRST = 2000;

	/**
	 * This event is fired when the map is ready.
	 */
	public static final int MAPEVENT_READY = MAPEVENT_FIRST;

	/**
	 * This event is fired when the extent of the map changes.
	 */
	public static final int MAPEVENT_EXTENT_CHANGED = MAPEVENT_FIRST + 1;

	/**
	 * Marks end of extent related events.
	 */
	public static final int MAPEXTENT_LAST = MAPEVENT_FIRST + 1;

	/**
	 * This event is fired when the map is disposed.
	 */
	public static final int MAPEVENT_DISPOSE = MAPEVENT_FIRST + 5;

	/* constructor */
	public MapEvent(JMap source, int type) {
		// source must be a JMap, because getExtent and getMap cast it back without a check.
		super(source, type);
	}

	/**
	 * Calls {@code JMap.getExtent()} to get extent of the map.
	 */
	public Envelope getExtent() {
		// The extent is read when this method is called, not captured when the event was fired.
		JMap map = (JMap) getSource();
		return map.getExtent();
	}

	/**
	 * Gets source JMap for this {@code MapEvent}.
	 */
	public JMap getMap() {
		return (JMap) getSource();
	}
}
