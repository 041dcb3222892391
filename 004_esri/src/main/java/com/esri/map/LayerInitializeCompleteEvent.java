package com.esri.map;

import java.awt.AWTEvent;

/**
 * Fired by a layer when its initialization has completed (id 2000) or failed (id 2001).
 */
public class LayerInitializeCompleteEvent extends AWTEvent {

	private static final long serialVersionUID = 1L;

	public LayerInitializeCompleteEvent(Layer source, int id) {
		super(source, id);
	}

	/**
	 * Gets the layer that fired this event.
	 */
	public Layer getLayer() {
		return (Layer) getSource();
	}
}
