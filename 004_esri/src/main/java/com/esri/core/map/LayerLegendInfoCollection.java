/*
 * Parses the "layers" array of a legend response into LayerLegendInfo objects and indexes them by
 * layer id for lookup. fromJson always returns a collection, empty when the parser is null or not
 * on an object.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LayerLegendInfoCollection {
	
	private HashMap<Integer, LayerLegendInfo> layerLegendInfoMap;
	
	private LayerLegendInfoCollection() {
		layerLegendInfoMap = new HashMap<Integer, LayerLegendInfo>();
	}
	
	public List<LayerLegendInfo> getLayerLegendInfos() {
		// Builds a new list on each call, in HashMap order, which need not match the order in the
		// JSON.
		return new ArrayList<LayerLegendInfo>(layerLegendInfoMap.values());
	}
	
	public LayerLegendInfo getLayerLegendInfo(int layerId) {
		// Returns null when no layer with that id was parsed.
		return layerLegendInfoMap.get(new Integer(layerId));
	}
	
	public static LayerLegendInfoCollection fromJson(JsonParser jp, String serviceUrl) throws Exception {
		LayerLegendInfoCollection _llegendInfoCollection = new LayerLegendInfoCollection();

		if (jp == null || !JsonHelper.isStartObject(jp))
			return _llegendInfoCollection;

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();

			if ("layers".equals(name)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						LayerLegendInfo layerInfo = LayerLegendInfo.fromJson(jp, serviceUrl);
						// Entries that fail to parse are dropped, and a later layer with the same
						// id replaces the earlier one.
						if (layerInfo != null)
							_llegendInfoCollection.layerLegendInfoMap.put(new Integer(layerInfo.getLayerId()), layerInfo);

					}
				}
				continue;
			}

			jp.skipChildren();
		}
		return _llegendInfoCollection;
	}
}
