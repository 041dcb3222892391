package com.esri.map;

import java.util.EventListener;

/**
 * Receives the changes of a {@link LayerList} or of a group layer (see {@link LayerEvent}).
 */
public interface LayerListEventListener extends EventListener {

	public void layerAdded(LayerEvent event);

	public void multipleLayersAdded(LayerEvent event);

	public void layerRemoved(LayerEvent event);

	public void multipleLayersRemoved(LayerEvent event);

	public void layerMoved(LayerEvent event);
}
