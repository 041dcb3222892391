package com.esri.map;

import java.util.EventListener;

/**
 * Receives the end of a layer's initialization (see {@link LayerInitializeCompleteEvent}).
 */
public interface LayerInitializeCompleteListener extends EventListener {

	public void layerInitializeComplete(LayerInitializeCompleteEvent event);
}
