package com.esri.map;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.EventListenerList;

/**
 * The ordered list of layers of a map. Every change is reported to the registered
 * {@link LayerListEventListener}s with the index of each added or removed layer, so that the map
 * adds or removes the layer at the same place.
 */
public class LayerList extends AbstractList<Layer> {

	private final ArrayList<Layer> layers = new ArrayList<Layer>();
	private final EventListenerList listeners = new EventListenerList();

	/**
	 * Adds the specified listener to receive the changes of this list.
	 */
	public void addLayerListEventListener(LayerListEventListener listener) {
		listeners.add(LayerListEventListener.class, listener);
	}

	/**
	 * Removes the specified listener so that it no longer receives the changes of this list.
	 */
	public void removeLayerListEventListener(LayerListEventListener listener) {
		listeners.remove(LayerListEventListener.class, listener);
	}

	@Override
	public Layer get(int index) {
		return layers.get(index);
	}

	@Override
	public int size() {
		return layers.size();
	}

	@Override
	public void add(int index, Layer layer) {
		layers.add(index, layer);
		modCount++;
		LayerEvent event = new LayerEvent(this, layer, LayerEvent.LAYEREVENT_LAYERADDED);
		event.setLayerIndex(index);
		fire(event);
	}

	@Override
	public Layer remove(int index) {
		Layer layer = layers.remove(index);
		modCount++;
		LayerEvent event = new LayerEvent(this, layer, LayerEvent.LAYEREVENT_LAYERREMOVED);
		event.setLayerIndex(index);
		fire(event);
		return layer;
	}

	@Override
	public boolean addAll(Collection<? extends Layer> c) {
		return addAll(layers.size(), c);
	}

	/**
	 * Inserts the layers at the index and reports them in one event, keyed by their new indices.
	 */
	@Override
	public boolean addAll(int index, Collection<? extends Layer> c) {
		Map<Integer, Layer> added = new TreeMap<Integer, Layer>();
		for (Layer layer : c) {
			added.put(Integer.valueOf(index + added.size()), layer);
		}
		layers.addAll(index, added.values());
		modCount++;
		if (!added.isEmpty()) {
			fire(new LayerEvent(this, added, LayerEvent.LAYEREVENT_MULTIPLELAYERSADDED));
		}
		return !added.isEmpty();
	}

	/**
	 * Removes every layer that the collection holds and reports them in one event, keyed by their
	 * indices before the removal.
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		TreeMap<Integer, Layer> removed = new TreeMap<Integer, Layer>();
		for (int i = 0; i < layers.size(); i++) {
			if (c.contains(layers.get(i))) {
				removed.put(Integer.valueOf(i), layers.get(i));
			}
		}
		return removeIndices(removed);
	}

	@Override
	public void clear() {
		TreeMap<Integer, Layer> removed = new TreeMap<Integer, Layer>();
		for (int i = 0; i < layers.size(); i++) {
			removed.put(Integer.valueOf(i), layers.get(i));
		}
		removeIndices(removed);
	}

	private boolean removeIndices(TreeMap<Integer, Layer> removed) {
		if (removed.isEmpty()) {
			return false;
		}
		for (Integer index : removed.descendingKeySet()) {
			layers.remove(index.intValue());
		}
		modCount++;
		fire(new LayerEvent(this, removed, LayerEvent.LAYEREVENT_MULTIPLELAYERSREMOVED));
		return true;
	}

	private void fire(LayerEvent event) {
		Object[] list = listeners.getListenerList();
		for (int i = list.length - 2; i >= 0; i -= 2) {
			if (list[i] == LayerListEventListener.class) {
				LayerListEventListener listener = (LayerListEventListener) list[i + 1];
				switch (event.getID()) {
				case LayerEvent.LAYEREVENT_LAYERADDED:
					listener.layerAdded(event);
					break;
				case LayerEvent.LAYEREVENT_MULTIPLELAYERSADDED:
					listener.multipleLayersAdded(event);
					break;
				case LayerEvent.LAYEREVENT_LAYERREMOVED:
					listener.layerRemoved(event);
					break;
				default:
					listener.multipleLayersRemoved(event);
				}
			}
		}
	}
}
