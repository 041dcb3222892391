package com.esri.map;

import java.util.Collection;
import java.util.Iterator;

/**
 * Represents a group layer containing one or more layers. A group layer is
 * useful when you want to group a set of similar layers so they can be turned
 * on and off as a whole, or when you want to report on the group layer in a
 * collective manner.
 */
public class GroupLayer extends GroupLayerBase {

	/**
	 * Default constructor.
	 */
	public GroupLayer() {

	}

	@Override
	protected void internalInit() {
		// Marked initialized and reported complete at once. A group has no remote source to wait
		// for.
		setStatus(LayerStatus.INITIALIZED);
		fireLayerCreateCompleteEvent();
	}

	/**
	 * Appends the specified layer to the end of this GroupLayer's list of
	 * layers.
	 */
	public synchronized int add(Layer layer) {
		return internalAdd(layer);
	}

	/**
	 * Appends all the layers in the specified collection of layers to the end
	 * of this GroupLayer's list.
	 */
	public synchronized void addAll(Collection<? extends Layer> layers) {

		// Does nothing without a native handle. Nulls and layers already present, including in
		// nested groups, are skipped. A duplicate within the collection is skipped once its first
		// copy is added.
		if (layerHandle != 0 && layers != null && layers.size() > 0) {
			Iterator<? extends Layer> iter = layers.iterator();
			while (iter.hasNext()) {
				Layer layer = iter.next();
				if (layer != null && !doesExist(this, layer)) {
					this.internalAdd(layer);
				}
			}
		}
	}

	/**
	 * Inserts the specified layer at the specified position in this GroupLayer.
	 */
	public synchronized boolean addLayerAt(Layer layer, int index) {
		return internalAddLayerAt(layer, index);
	}

	/**
	 * Clears all the layers in this GroupLayer and detaches them from the map.
	 */
	public void clear() {
		if (layerHandle != 0) {
			// The native group is cleared first, then each child is detached from the map. No
			// removal events are fired.
			nativeClear(layerHandle);
			synchronized (innerLayers) {
				for (Layer layer : innerLayers) {
					layer.setMap(null);
				}
				innerLayers.clear();
			}
		}
	}

	/**
	 * Removes the layer at the specified position in this GroupLayer.
	 */
	public void remove(int index) {
		if (layerHandle != 0) {
			// An index past the end is ignored.
			if (innerLayers.size() > 0 && index < innerLayers.size()) {
				Layer layer = innerLayers.get(index);
				if (layer != null) {
					layer.setMap(null);
					// The native and Java lists are changed at the same index so their orders stay
					// aligned. The event fires only after both changes.
					nativeRemoveLayer(layerHandle, index);
					synchronized (innerLayers) {
						innerLayers.remove(index);
					}
					fireLayerRemoved(layer, index);
				}
			}
		}
	}

	/**
	 * Removes the first occurrence of the layer with the specified name from
	 * this GroupLayer.
	 */
	public void remove(String layerName) {
		if (layerHandle != 0) {
			if (innerLayers.size() > 0 && layerName != null && layerName.length() > 0) {
				// Name matching ignores case and takes the first match.
				Layer layer = getLayer(layerName);
				if (layer != null) {
					synchronized (innerLayers) {
						// The position is read under the list lock, so the native removal and the
						// list removal use the same index.
						int index = innerLayers.indexOf(layer);

						if (index >= 0) {
							layer.setMap(null);

							nativeRemoveLayer(layerHandle, index);
							innerLayers.remove(index);
							fireLayerRemoved(layer, index);
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return "GroupLayer [Name=" + getName() + ", Layers=" + innerLayers + ", Status="
				+ getStatus() + "]";
	}
}
