package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.LayerLegendInfoCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * Base class for group layers.
 */

abstract class GroupLayerBase extends Layer {

	private EventListenerList listeners = new EventListenerList();

	/**
	 * Synchronized wrapper. Code that iterates the list must hold its lock.
	 */
	protected final List<Layer> innerLayers = Collections.synchronizedList(new ArrayList<Layer>());
	
	public GroupLayerBase(boolean initLayer) {
		super(initLayer);
	}
	
	public GroupLayerBase() {
		super();
	}
	
	public GroupLayerBase(long handle) {
		super(handle);
	}	

	/**
	 * Adds the specified layer listener to receive layer events from this layer
	 */
	public void addLayerListEventListener(LayerListEventListener jListener) {
		listeners.add(LayerListEventListener.class, jListener);
	}

	/**
	 * Removes the specified layer listener so that it no longer receives layer
	 * events from this layer
	 */
	public void removeLayerListEventListener(LayerListEventListener jListener) {
		listeners.remove(LayerListEventListener.class, jListener);
	}

	/**
	 * Returns the layers in this GroupLayer as an array of Layers.
	 */
	public Layer[] getLayers() {
		// Returns a snapshot. Later changes to the group do not affect the array.
		return innerLayers.toArray(new Layer[0]);
	}

	/**
	 * Returns the first occurrence of the layer with the specified name from
	 * this GroupLayer.
	 */
	public Layer getLayer(String layername) {
		// A null name returns null. Children whose names are null never match.
		if (layername == null)
			return null;

		Layer retVal = null;
		synchronized (innerLayers) {
			for (Layer layer : innerLayers) {
				String layerName = layer.getName();

				if (layerName != null && layerName.equalsIgnoreCase(layername)) {
					retVal = layer;
					break;
				}
			}
		}

		return retVal;
	}

	/**
	 * Returns the layer at the specified position in this GroupLayer.
	 */
	public Layer get(int idx) {
		Layer layer = null;

		synchronized (innerLayers) {
			// Throws IndexOutOfBoundsException for an index outside the list.
			layer = innerLayers.get(idx);
		}

		return layer;
	}

	/**
	 * Returns true if this GroupLayer contains no layers.
	 */
	public boolean isEmpty() {
		return innerLayers.isEmpty();
	}

	/**
	 * Returns true if this GroupLayer contains the specified layer.
	 */
	public boolean contains(Layer layer) {
		return innerLayers.contains(layer);
	}

	/**
	 * Returns the number of the layers in this GroupLayer.
	 */
	public int size() {
		// The count comes from the native group, not innerLayers. doesExist, applyOpacity and
		// reorderLayer iterate with this count.
		if (layerHandle != 0) {
			return nativeLayerCount(layerHandle);
		} else
			return 0;
	}

	/**
	 * Sets the opacity for this GroupLayer and, consequently, all layers in the
	 * group.
	 */
	public void setOpacity(float opacity) {
		if (layerHandle != 0) {
			nativeSetOpacity(layerHandle, opacity);

			synchronized (this) {
				// Each child's current opacity is multiplied, not replaced. A child at 0.5 becomes
				// 0.25 after setOpacity(0.5), and repeated calls compound.
				applyOpacity(this, opacity);
			}
		}
	}

	/**
	 * Gets the full extent of this GroupLayer.
	 */
	public Envelope getFullExtent() {
		if (layerHandle != 0) {
			double[] double_envelope = nativeGetGroupLayerFullExtent(layerHandle);

			// An envelope is built only when the native call returns exactly four values.
			// Otherwise the result is null.
			if (double_envelope != null && double_envelope.length == 4) {
				return new Envelope(double_envelope[0], double_envelope[1], double_envelope[2],
						double_envelope[3]);
			}
		}

		return null;
	}

	/**
	 * Returns the default spatial reference of this GroupLayer.
	 */
	public SpatialReference getDefaultSpatialReference() {

		if (super.getDefaultSpatialReference() != null)
			return super.getDefaultSpatialReference();

		// Falls back to the first child's reference, but only if that child is initialized.
		if (innerLayers.size() > 0 && innerLayers.get(0).isInitialized())
			return innerLayers.get(0).getDefaultSpatialReference();

		return null;
	}

	/**
	 * Returns the ID of this GroupLayer.
	 */
	public long getID() {
		return layerHandle;
	}

	/**
	 * Gets the minimum scale of the extent range of this GroupLayer.
	 */
	public double getMinScale() {
		return 0.0;
	}

	/**
	 * Gets the maximum scale of the extent range of this GroupLayer.
	 */
	public double getMaxScale() {
		return 0.0;
	}
	
	@Override
	public LayerLegendInfoCollection getLegend() {
		throw new UnsupportedOperationException();
	}
	
	@Override	protected void internalInit() {}
	
	
	/**
	 * Disposes of this layer and the native resources associated with it.
	 */	
	public void dispose() {
		// dispose inner layers
		recycleLayers();
		
		// dispose the layer
		super.dispose();
	}
	
	protected void setDefaultSpatialReference(
			SpatialReference mSpatialReference) {
		super.setDefaultSpatialReference(mSpatialReference);

		// The native check runs only with a handle and a non-null reference.
		if (layerHandle != 0 && mSpatialReference != null) {
			nativeCheckSpatialReference(layerHandle, mSpatialReference.getID(),
					mSpatialReference.getText());
		}
	}

	/**
	 * Appends the specified layer to the end of this GroupLayer's list of
	 * layers.
	 * 
	 * @param layer
	 *            layer to be added to this GroupLayer
	 * @return -1 if layer is null or already added and position of the newly
	 *         added layer otherwise
	 */
	protected int internalAdd(Layer layer) {
		if (this == layer)
			throw new RuntimeException("Cannot add a group layer to itself.");

		if (layerHandle != 0 && layer != null
				&& !doesExist(this, layer)) {

			// The native call returns the new position. Inserting at that index keeps innerLayers
			// in native order.
			int retval = nativeAddLayer(layerHandle, layer.getLayerHandle());

			layer.setMap(getMap());
			layer.setSpatialReference(getSpatialReference());
			innerLayers.add(retval, layer);
			fireLayerAdded(layer, retval);
			return retval;
		}
		return -1;
	}

	/**
	 * Inserts the specified layer at the specified position in this
	 * GroupLayer's list of layers.
	 * 
	 * @param layer
	 *            layer to be added to this GroupLayer
	 * @param position
	 *            position where the layer should be inserted
	 * @return true on success, otherwise false
	 */
	protected boolean internalAddLayerAt(Layer layer, int position) {
		boolean retVal = false;
		if (layerHandle != 0 && layer != null 
				&& !doesExist(this, layer)) {

			// does position exists?
			if (position < innerLayers.size()) {
				if (nativeInsertLayer(layerHandle, layer.layerHandle, position)) {
					layer.setMap(getMap());
					layer.setSpatialReference(getSpatialReference());
					innerLayers.add(position, layer);
					retVal = true;
				}
			}
			// or maybe the position is "new"?
			else if (position == innerLayers.size()) {
				nativeAddLayer(layerHandle, layer.layerHandle);
				layer.setMap(getMap());
				layer.setSpatialReference(getSpatialReference());
				innerLayers.add(position, layer);
				retVal = true;
			}
			if (retVal)
				fireLayerAdded(layer, position);
		}

		return retVal;
	}

	/**
	 * Checks if layer is already contained in this group layer
	 * 
	 * @param grouplayer
	 *            this group layer
	 * @param checklayer
	 *            specified layer
	 * @return true if the layer is contained in the group layer or one of its
	 *         nested group layers
	 */
	protected boolean doesExist(GroupLayerBase grouplayer, Layer checklayer) {
		// Layers are matched by native handle. Nested groups are searched recursively rather than
		// compared themselves.
		for (int i = 0; i < grouplayer.size(); i++) {
			Layer layer = grouplayer.get(i);
			if (layer instanceof GroupLayerBase) {
				if (doesExist((GroupLayerBase) layer, checklayer))
					return true;
			} else if (layer != null
					&& layer.layerHandle == checklayer.layerHandle) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Recycles inner layers.
	 */
	protected void recycleLayers() {
		try {
			synchronized(this.innerLayers) {
				for (Layer layer : this.innerLayers) {
					layer.dispose();
				}
			}
		} finally {
			// The list is cleared even if a child's dispose throws.
			this.innerLayers.clear();
		}
	}

	/**
	 * Triggers addition (or insertion) of <code>GraphicsLayer</code> with
	 * name <code>layerName</code> at <code>position</code> in this group
	 * layer.
	 */
	protected void graphicsLayerAddRequest(String layerName, int position) {
		GraphicsLayer graphicsLayer = new GraphicsLayer();
		graphicsLayer.setName(layerName);

		// Any position at or past the end appends.
		if (position >= innerLayers.size()) {
			internalAdd(graphicsLayer);
		} else {
			internalAddLayerAt(graphicsLayer, position);
		}
	}

	
	/**
	 * Finds an existing layer with specified name. If not found, it returns
	 * NULL.
	 */
	private Layer findLayerByName(String name) {
		for (Layer layer : innerLayers) {
			if (layer.getName() != null && layer.getName().equalsIgnoreCase(name)) {
				return layer;
			}
		}
		return null;
	}

	private void applyOpacity(GroupLayerBase grouplayer, float opacity) {
		for (int i = 0; i < grouplayer.size(); i++) {
			Layer layer = grouplayer.get(i);
			// Only GroupLayer children are recursed into. Other GroupLayerBase subclasses are
			// treated as plain layers.
			if (layer instanceof GroupLayer)
				applyOpacity((GroupLayer) layer, opacity);

			layer.setOpacity(layer.getOpacity() * opacity);
		}
	}
	
	protected void finalize() throws Throwable
	{
		recycleLayers();
		super.finalize();
	}

	protected void init(boolean layerIsVisible, int[] visibleLayers, String title, float opacity) {}

	protected void createNativeLayer() {
		setLayerHandle(nativeCreateLayer());
	};

	protected void initializeNativeLayer() {};

	protected void setMap(JMap par_mapview) {
		super.setMap(par_mapview);

		// add children if necessary
		synchronized (innerLayers) {
			for (Layer layer : innerLayers) {
				layer.setMap(par_mapview);
			}
		}
	}

	// Events
	protected void fireLayerAdded(Layer l, int position) {
		Object[] listeners = this.listeners.getListenerList();
		// EventListenerList stores class/listener pairs. Walking back by 2 notifies the most
		// recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == LayerListEventListener.class) {
				LayerEvent le = new LayerEvent(this, l, LayerEvent.LAYEREVENT_LAYERADDED);
				le.setLayerIndex(position);
				((LayerListEventListener) listeners[i + 1]).layerAdded(le);
			}
		}
	}

	protected void fireLayerMoved(Layer l, int oldPosition, int newPosition) {
		Object[] listeners = this.listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == LayerListEventListener.class) {
				LayerEvent le = new LayerEvent(this, l, oldPosition,
						newPosition);
				((LayerListEventListener) listeners[i + 1]).layerMoved(le);
			}
		}
	}

	protected void fireLayerRemoved(Layer l, int position) {
		Object[] listeners = this.listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == LayerListEventListener.class) {
				LayerEvent le = new LayerEvent(this, l, LayerEvent.LAYEREVENT_LAYERREMOVED);
				le.setLayerIndex(position);
				((LayerListEventListener) listeners[i + 1]).layerRemoved(le);
			}
		}
	}

	public boolean reorderLayer(int fromIndex, int toIndex) {
		// Bounds come from size(), the native count. Remove-then-add gives [A,B,C] with
		// reorder(0,2) as [B,C,A].
		if (((fromIndex < size()) && (toIndex < size())) && ((fromIndex >= 0) && (toIndex >= 0))) {
			synchronized (innerLayers) {
				Layer layer = innerLayers.remove(fromIndex);
				innerLayers.add(toIndex, layer);

				// Listeners are notified before the native reorder runs.
				fireLayerMoved(layer, fromIndex, toIndex);
			}
			this.nativeReorderLayer(layerHandle, fromIndex, toIndex);
			return true;
		}
		return false;
	}
	
	@Override
	void setSpatialReference(SpatialReference mSpatialReference) {
		super.setSpatialReference(mSpatialReference);

		// Every direct child gets the same reference. Nested groups pass it on through this
		// override.
		synchronized (innerLayers) {
			for (Layer layer : innerLayers) {
				layer.setSpatialReference(mSpatialReference);
			}
		}
	}	

	// Native methods

	native long nativeCreateLayer(); // should return native pointer

	native int nativeLayerCount(long pgrouplayer);

	native int nativeAddLayer(long pgrouplayer, long player);

	native boolean nativeInsertLayer(long pgrouplayer, long player,
			int position);

	native void nativeRemoveLayer(long pgrouplayer, int position);

	native void nativeClear(long pgrouplayer);

	native double[] nativeGetGroupLayerFullExtent(long pgrouplayer);

	native boolean nativeCheckSpatialReference(long grouplayerptr,
			int authorityCode, String spatreftext);

	native boolean nativeReorderLayer(long pgrouplayer, int fromIndex,
			int toIndex);
}
