package com.esri.map;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.DynamicLayerInfoCollection;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Indexes a service's LayerInfos by id, by service name and by a unique name for root layers. The
 * maps are null until loadLayerInfos runs, so lookups before that throw.
 */
class LayerInfoIndex {

	private String baseUrl = null;
	private HashMap<Integer, LayerInfo> layerInfosById;
	private HashMap<String, LayerInfo> layerInfosByServiceName;
	private HashMap<String, LayerInfo> layerInfosByUniqueName;
	private Set<Integer> visibleLayerIds;

	public LayerInfoIndex() {
	}

	/**
	 * Used to iterate the index by its unique name (only includes the root
	 * layers)
	 */
	public HashMap<String, LayerInfo> getUniqueNameMap() {
		return this.layerInfosByUniqueName;
	}

	/**
	 * Sets the visible layers
	 * 
	 * @param visibleLayerIds
	 */
	public void setVisibleLayerIds(Set<Integer> visibleLayerIds) {
		this.visibleLayerIds = visibleLayerIds;
	}

	/**
	 * Returns the base url
	 */
	public String getBaseUrl() {
		return this.baseUrl;
	}

	/**
	 * Set the base url
	 * 
	 * @param baseUrl
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Gets an unmodifiable collection of the LayerInfos
	 */
	public Collection<LayerInfo> getLayerInfos() {

		Collection<LayerInfo> layersCol = null;
		// Returns null, not an empty collection, before any layers are loaded.
		if ((this.layerInfosById != null)
				&& (this.layerInfosById.values() != null)) {
			layersCol = Collections.unmodifiableCollection(this.layerInfosById
					.values());
		}

		return layersCol;
	}

	/**
	 * Gets the layer by its service name
	 * 
	 * @param serviceName
	 */
	public LayerInfo getLayerInfoByName(String serviceName) {
		return this.layerInfosByServiceName.get(serviceName);
	}

	/**
	 * Gets the service layer by id
	 * 
	 * @param id
	 */
	public LayerInfo getLayerInfoById(int id) {
		return this.layerInfosById.get(new Integer(id));
	}

	/**
	 * Refresh the dynamic layer infos
	 * 
	 * @param credentials
	 */
	void refreshDynamicLayerInfos(UserCredentials credentials) {
		for (LayerInfo layerInfo : this.layerInfosById.values()) {
			layerInfo.refreshDynamicLayerInfo(credentials);
		}
	}
	
	/**
	 * Applies the specified DynamicLayerInfoCollection.
	 * @param dynamicLayerInfoCollection
	 */
	void applyDynamicLayerInfos(DynamicLayerInfoCollection dynamicLayerInfoCollection) {

		for (DynamicLayerInfo dynamicLayerInfo : dynamicLayerInfoCollection) {
			// Every id in the collection must already be indexed, or the lookup yields null and
			// the call throws.
			this.layerInfosById
					.get(new Integer(dynamicLayerInfo.getId()))
					.applyDynamicLayerInfo(dynamicLayerInfo);
		}
	}

	/**
	 * Load the list of LayerServiceInfo
	 * 
	 * @param layerServiceInfos
	 * @param serviceBaseUrl
	 * @param credentials
	 * @param listener
	 */
	void loadLayerInfos(LayerServiceInfo[] layerServiceInfos,
			String serviceBaseUrl, UserCredentials credentials,
			PropertyChangeListener listener) {

		this.layerInfosById = new HashMap<Integer, LayerInfo>();
		this.layerInfosByServiceName = new HashMap<String, LayerInfo>();

		if (layerServiceInfos != null) {

			for (LayerServiceInfo lsi : layerServiceInfos) {

				boolean isVisible = lsi.isDefaultVisibility();

				int id = lsi.getId();

				// An explicit visible id set overrides each layer's default visibility.
				if (this.visibleLayerIds != null) {
					isVisible = this.visibleLayerIds.contains(new Integer(id));
				}

				// Each layer's details load on the shared executor from "<base>/<id>". For
				// example, base ".../MapServer" and id 3 give ".../MapServer/3".
				LayerInfo info = new LayerInfo(
						TaskExecutors
								.layerInfoExecutor
								.submit(new LayerServiceInfoTask(serviceBaseUrl + "/"
										+ id, credentials)), id, isVisible);

				// Notify the listener of changes on this layer info
				if (listener != null) {
					info.addPropertyChangeListener(listener);
				}

				this.layerInfosById.put(new Integer(id), info);
				// If two layers share a service name, the later one replaces the earlier in this
				// map.
				this.layerInfosByServiceName.put(lsi.getName(), info);
			}

			// A second pass, because sub-layer ids may point to layers later in the array; all of
			// them must be in the id map first.
			this.layerInfosByUniqueName = new HashMap<String, LayerInfo>();
			for (LayerServiceInfo lsi : layerServiceInfos) {
				LayerInfo info = this.layerInfosById.get(new Integer(lsi.getId()));

				// Compose the hierarchical list
				List<Integer> subLayerIds = null;
				if ((subLayerIds = lsi.getSubLayerIds()) != null) {
					for (Integer id : subLayerIds) {
						info.addLayer(this.layerInfosById.get(id));
					}
				}

				// Compose the unique name list: Only includes the root layers
				if (lsi.getParentLayerId() == -1) {
					String name = info.getName();
					int suffix = 0;

					// Repeated root names get a counter suffix: "Roads", then "Roads:1", then
					// "Roads:2".
					while (this.layerInfosByUniqueName.containsKey(name)) {
						suffix++;
						name = info.getName() + ":" + suffix;
					}

					this.layerInfosByUniqueName.put(name, info);
				}
			}
		}
	}
}
