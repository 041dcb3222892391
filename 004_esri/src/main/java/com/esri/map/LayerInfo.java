package com.esri.map;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.ags.ServiceInfoParams;
import com.esri.core.internal.tasks.ags.ServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.DynamicLayerInfo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.concurrent.Future;

/**
 * A sublayer of a service: its id, name, visibility and sublayers. Changing the visibility fires
 * the property change "visible". A map service sublayer's details load in the background; when a
 * dynamic layer info is applied, a refresh loads them from the service's dynamicLayer resource.
 */
public class LayerInfo {

	int _id;
	String name;
	boolean visible;
	private HashMap<Integer, LayerInfo> subLayerInfos;
	private Future<LayerServiceInfo> layerServiceInfo;
	private DynamicLayerInfo dynamicLayerInfo;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public LayerInfo() {
	}

	LayerInfo(Future<LayerServiceInfo> layerServiceInfo, int id, boolean visible) {
		this.layerServiceInfo = layerServiceInfo;
		this._id = id;
		this.visible = visible;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	/** The name set, else the name of the loaded layer details (waiting for them); null if they failed. */
	public String getName() {
		if (name == null && getLayerServiceInfo() != null) {
			name = getLayerServiceInfo().getName();
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		boolean old = this.visible;
		this.visible = visible;
		changeSupport.firePropertyChange("visible", old, visible);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	/** The sublayers by id, null when there are none. */
	public HashMap<Integer, LayerInfo> getSubLayerInfos() {
		return subLayerInfos;
	}

	void addLayer(LayerInfo layer) {
		if (subLayerInfos == null) {
			subLayerInfos = new HashMap<Integer, LayerInfo>();
		}
		subLayerInfos.put(Integer.valueOf(layer.getId()), layer);
	}

	/** Waits for the layer details; null when there are none or they failed to load. */
	LayerServiceInfo getLayerServiceInfo() {
		try {
			return layerServiceInfo == null ? null : layerServiceInfo.get();
		} catch (Exception e) {
			return null;
		}
	}

	void applyDynamicLayerInfo(DynamicLayerInfo dynamicLayerInfo) {
		this.dynamicLayerInfo = dynamicLayerInfo;
	}

	/**
	 * With a dynamic layer info applied, loads the layer details again from the dynamicLayer
	 * resource beside the layer (for ".../MapServer/3", ".../MapServer/dynamicLayer").
	 */
	void refreshDynamicLayerInfo(UserCredentials credentials) {
		LayerServiceInfo info = getLayerServiceInfo();
		if (dynamicLayerInfo == null || info == null || info.getURL() == null) {
			return;
		}
		String url = info.getURL().substring(0, info.getURL().lastIndexOf('/')) + "/dynamicLayer";
		layerServiceInfo = TaskExecutors.layerInfoExecutor.submit(new ServiceInfoTask(new ServiceInfoParams(
				dynamicLayerInfo), url, credentials));
	}
}
