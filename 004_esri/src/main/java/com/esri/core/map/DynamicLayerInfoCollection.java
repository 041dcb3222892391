/*
 * Builds the list of DynamicLayerInfo entries for visible layers, taking the entries already
 * stored first and then adding a new default entry for each visible layer that has none.
 */
package com.esri.core.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A collection of layer options.
 */
public class DynamicLayerInfoCollection extends LayerItemCollection<DynamicLayerInfo> {

	public DynamicLayerInfoCollection(Collection<com.esri.map.LayerInfo> layersList) {
		super(layersList);
	}

	public DynamicLayerInfoCollection(Collection<com.esri.map.LayerInfo> layersList, boolean isVisible) {
		super(layersList, isVisible);
	}

	/**
	 * @return a list of layers that are set to visible.
	 */
	public List<DynamicLayerInfo> getVisibleList() {
		ArrayList<DynamicLayerInfo> layerList = new ArrayList<DynamicLayerInfo>();
		
		Map<Integer,DynamicLayerInfo> layerOptionsMap = getDynamicLayerItemInfos();
		Map<Integer,com.esri.map.LayerInfo> layersList = getLayersList();
		
		// First pass: a stored entry is kept only when the layer under the same id is visible.
		for (Integer I : layerOptionsMap.keySet()) {
			com.esri.map.LayerInfo layerInfo = layersList.get(I);
			if(layerInfo.isVisible())
				layerList.add(layerOptionsMap.get(I));
		}
		
		// Second pass appends a fresh default for each visible layer whose id has no stored entry,
		// so stored entries always come before defaults in the result.
		for(com.esri.map.LayerInfo layerInfo : layersList.values()) {
			if(layerInfo.isVisible() && !layerOptionsMap.containsKey(new Integer(layerInfo.getId()))) {
				layerList.add(getDefaultItem(layerInfo.getId()));
			}
		}

		return layerList;
	}

	@Override
	protected DynamicLayerInfo getDefaultItem(int layerId) {
		// Makes a new object on each call; it is not stored in the options map.
		return new DynamicLayerInfo(layerId);
	}
}
