/*
 * Extends LayerItemCollection for per-layer time options and produces one entry for each known
 * layer: the options stored for that layer's id, or a fresh default LayerTimeOptions when none are
 * stored.
 */
package com.esri.core.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A collection of layer options.
 */
public class LayerTimeOptionsCollection extends LayerItemCollection<LayerTimeOptions> {
	public LayerTimeOptionsCollection(Collection<com.esri.map.LayerInfo> layersList, boolean useTime) {
		super(layersList, useTime);
	}

	public LayerTimeOptionsCollection(Collection<com.esri.map.LayerInfo> layersList) {
		super(layersList);
	}
	
	/**
	 * @return the time options of every layer, with default options for layers that have none set.
	 */
	public List<LayerTimeOptions> getTimeOptionsList() {
		ArrayList<LayerTimeOptions> timeOptionsList = new ArrayList<LayerTimeOptions>();
		
		Map<Integer,LayerTimeOptions> layerOptionsMap = getDynamicLayerItemInfos();
		Map<Integer,com.esri.map.LayerInfo> layersList = getLayersList();
		
		// Iterates the layers rather than the options, so options stored under an id with no
		// matching layer are left out and the order follows the layer map's values.
		for (com.esri.map.LayerInfo layerInfo : layersList.values()) {
			LayerTimeOptions timeOptions = layerOptionsMap.get(new Integer(layerInfo.getId()));
			if (timeOptions != null)
				timeOptionsList.add(timeOptions);
			else
				timeOptionsList.add(getDefaultItem(layerInfo.getId()));
		}

		return timeOptionsList;
	}
	
	@Override
	protected LayerTimeOptions getDefaultItem(int layerId) {
		// Creates a new default on each call; it is not written back into the options map.
		return new LayerTimeOptions(layerId);
	}
}
