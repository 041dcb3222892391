package com.esri.core.map;

import com.esri.map.LayerInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Items of a map service's sublayers, keyed by layer id. Iterating walks the items in id order.
 */
public abstract class LayerItemCollection<T> implements Iterable<T> {

	private final Map<Integer, LayerInfo> layers = new TreeMap<Integer, LayerInfo>();
	private final Map<Integer, T> items = new TreeMap<Integer, T>();

	/** No items yet; the map of getDynamicLayerItemInfos takes them. */
	protected LayerItemCollection(Collection<LayerInfo> layersList) {
		this(layersList, false);
	}

	/** With createItems, each layer starts with its default item. A null list gives no layers. */
	protected LayerItemCollection(Collection<LayerInfo> layersList, boolean createItems) {
		if (layersList != null) {
			for (LayerInfo layer : layersList) {
				layers.put(Integer.valueOf(layer.getId()), layer);
				if (createItems) {
					items.put(Integer.valueOf(layer.getId()), getDefaultItem(layer.getId()));
				}
			}
		}
	}

	/** The items by layer id; changes to this map change the collection. */
	public Map<Integer, T> getDynamicLayerItemInfos() {
		return items;
	}

	/** The layers by id. */
	public Map<Integer, LayerInfo> getLayersList() {
		return layers;
	}

	protected abstract T getDefaultItem(int layerId);

	@Override
	public Iterator<T> iterator() {
		return items.values().iterator();
	}
}
