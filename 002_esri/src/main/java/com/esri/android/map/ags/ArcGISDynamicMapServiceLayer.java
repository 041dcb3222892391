package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.ExportMapTask;
import com.esri.core.internal.tasks.ags.ExportMapParameters;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Field;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.LayerTimeOptions;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Layer that draws a map service by requesting one exported image per map request. Sub-layers the
 * user turned off are hidden, and layer definitions and time settings are passed along.
 */
public class ArcGISDynamicMapServiceLayer extends DynamicLayer implements TimeAwareLayer {

	/**
	 * Capabilities of the map service
	 */
	private String capabilities = null;

	/**
	 * Ids of layers that are visible in this layer
	 */
	int[] visibleLayers;

	/**
	 * Ids of layers that don't show their legend
	 */
	int[] invisibleLegendLayers;

	/**
	 * Top-level layers of this layer and all of its layers (as instances of
	 * {@link ArcGISLayerInfo})
	 */
	private ArcGISLayerInfo[] layers = null;
	/**
	 * Every layer of the service in service order, including group layers and their sub-layers. It
	 * stays null until service info with layers has been processed.
	 */
	private ArcGISLayerInfo[] allLayers = null;

	/**
	 * Layer definitions by layer ID, will be applied when exporting maps .
	 */
	Map<Integer, String> layerDefinitions = null;

	private boolean legendInfoLoaded;

	/**
	 * Per-layer time options keyed by layer id. setTimeOptions merges into this map rather than
	 * replacing it.
	 */
	private Map<Integer, LayerTimeOptions> timeOptions = new HashMap<Integer, LayerTimeOptions>();

	private TimeExtent timeInterval;

	private TimeInfo timeInfo;

	public ArcGISDynamicMapServiceLayer(String url, int[] visiblelayers) {
		this(url, visiblelayers, null, true);
	}

	/**
	 * Create a new {@link ArcGISDynamicMapServiceLayer}.
	 * 
	 * @param url
	 *            REST URL of a map service, for example:
	 *            http://example.com/MapServer
	 * @param visiblelayers
	 *            ID of the layers that will be made visible on the map
	 * @param credentials
	 *            user credentials to access secured map
	 * @param initLayer
	 *            true to create layer immediately. if user wants to set some
	 *            properties, before initializing layer, you should pass in
	 *            false.
	 */

	public ArcGISDynamicMapServiceLayer(String url, int[] visiblelayers,
			UserCredentials credentials, boolean initLayer) {
		this(url, visiblelayers, null, credentials, initLayer);
	}

	/**
	 * Creates a new {@link ArcGISDynamicMapServiceLayer}.
	 * 
	 * @param url
	 *            url REST URL of a map service, for example:
	 *            http://example.com/MapServer
	 * @param visiblelayers
	 *            ID of the layers that will be made visible on the map
	 * @param invisibleLegendLayers
	 *            ID of the layer that we will hide legend on map
	 * @param credentials
	 *            user credentials to access secured map
	 * @param initLayer
	 *            true to create layer immediately. if user wants to set some
	 *            properties, before initializing layer, you should pass in
	 *            false.
	 */
	public ArcGISDynamicMapServiceLayer(String url, int[] visiblelayers,
			int[] invisibleLegendLayers, UserCredentials credentials,
			boolean initLayer) {
		super(url);
		// Arrays.sort reorders the caller's array in place. The sort is required because
		// createLayerInfo looks ids up with binarySearch.
		if (visiblelayers != null)
			Arrays.sort(visiblelayers);
		this.visibleLayers = visiblelayers;
		this.credentials = credentials;
		if (invisibleLegendLayers != null) {
			Arrays.sort(invisibleLegendLayers);
			this.invisibleLegendLayers = invisibleLegendLayers;
		}
		if (initLayer) {
			try {
				// Initialization runs off the calling thread. If the executor rejects the task,
				// the layer stays uninitialized and no status change is reported.
				getPoolExecutor().submit(new Runnable() {

					@Override
					public void run() {
						initLayer();

					}

				});
			} catch (RejectedExecutionException e) {
			}
		}
	}

	public ArcGISDynamicMapServiceLayer(String url) {
		this(url, null, null, true);
	}

	/**
	 * Creates a new {@link ArcGISDynamicMapServiceLayer}.
	 * 
	 * @param visiblelayers
	 *            ID of the layers that will be made visible on the map
	 * @param url
	 *            url REST URL of a map service, for example:
	 *            http://example.com/MapServer
	 */
	public ArcGISDynamicMapServiceLayer(String url, int[] visiblelayers,
			UserCredentials credentials) {
		super(url);
		if (visiblelayers != null)
			Arrays.sort(visiblelayers);
		this.visibleLayers = visiblelayers;
		setCredentials(credentials);
		try {
			getServiceExecutor().submit(new Runnable() {

				@Override
				public void run() {
					initLayer();

				}

			});
		} catch (RejectedExecutionException e) {
		}
	}

	@Override
	protected void initLayer() {
		// Reuses a native handle from an earlier attempt. Zero means none exists yet or creation
		// failed.
		if (nativeHandle == 0) {
			nativeHandle = create();
		}

		if (nativeHandle == 0) {
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
			Log.e("ArcGIS", "initialize fail : "
					+ OnStatusChangedListener.STATUS.INITIALIZATION_FAILED);
			return;
		} else {
			try {
				// Service info already held by the layer is reused. Only otherwise is the service
				// fetched with the layer's credentials.
				MapServiceInfo serviceInfo = this.serviceInfo != null ? (MapServiceInfo) this.serviceInfo
						: new MapServiceInfoTask(
								getUrl(),
								credentials).execute();
				this.serviceInfo = serviceInfo;
				// A name set by the caller wins over the service's name.
				if (getName() == null || getName().length() < 1) {
					setName(serviceInfo.getMapName());
				}
				this.capabilities = serviceInfo.getCapabilities();
				setFullExtent(serviceInfo.getFullExtent());
				setDefaultSpatialReference(serviceInfo.getSpatialReference());
				// initial layer infors in an vector.If it contains sub-layer, we
				// need to
				// create relation in the layers info.
				buildLayerInfos(serviceInfo.getLayers());

				initializeMinMaxScale(serviceInfo.getMinScale(), serviceInfo.getMaxScale());

				// an initial extent set beforehand is taken as WGS84 and
				// projected to the default spatial reference.
				if (getInitialExtent() == null)
					setInitialExtent(serviceInfo.getInitialExtent());
				else {
					setInitialExtent((Envelope) GeometryEngine.project(
							getInitialExtent(), SpatialReference.create(4326),
							getDefaultSpatialReference()));
				}

				// isTimeAware ignores this value until isInitialized is true.
				this.timeInfo = serviceInfo.getTimeInfo();

				// Runs last, once name, extents, scales, layer tree and time info are in place.
				super.initLayer();
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
				// Security failures report the server's own code as the status. Any other failure
				// uses a generic failure status.
				if (e instanceof EsriSecurityException) {
					changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e)
							.getCode()));
				} else
					changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
			}
		}
	}

	/**
	 * With no layers from the service, top-level layers become an empty array while allLayers
	 * keeps its previous value.
	 */
	void buildLayerInfos(com.esri.core.internal.value.Layer[] layerInfos) {
		if (layerInfos != null) {
			ArrayList<ArcGISLayerInfo> topLayerList = new ArrayList<ArcGISLayerInfo>();
			// Create the layer info tree from the service's layer infos
			this.allLayers = createLayerInfos(layerInfos, topLayerList,
					visibleLayers, invisibleLegendLayers);
			this.layers = topLayerList.toArray(new ArcGISLayerInfo[0]);
		} else {
			this.layers = new ArcGISLayerInfo[0];
		}
	}

	/**
	 * Builds ArcGISLayerInfo objects for a flat list of service layers and links them into a tree.
	 * Layers with a parent id below zero are appended to topLayerList. The returned array holds
	 * every layer in input order.
	 */
	static ArcGISLayerInfo[] createLayerInfos(com.esri.core.internal.value.Layer[] rootLayerInfos,
			ArrayList<ArcGISLayerInfo> topLayerList, int[] visibleLayers,
			int[] invisibleLegendLayers) {
		ArrayList<ArcGISLayerInfo> layerList = new ArrayList<ArcGISLayerInfo>();

		Map<ArcGISLayerInfo, Integer> parentRelationMap = new LinkedHashMap<ArcGISLayerInfo, Integer>();

		Map<Integer, ArcGISLayerInfo> layerInfoIdMap = new LinkedHashMap<Integer, ArcGISLayerInfo>();

		// This first pass creates all nodes, so a child listed before its parent can still be
		// linked in the second pass.
		for (com.esri.core.internal.value.Layer mapServiceLayerInfo : rootLayerInfos) {
			// Create new ArcGISLayerInfo
			ArcGISLayerInfo layerInfo = createLayerInfo(mapServiceLayerInfo,
					null, visibleLayers, invisibleLegendLayers);

			// A duplicate id replaces the earlier entry, so children are linked to the last layer
			// with that id.
			layerInfoIdMap.put(mapServiceLayerInfo.getId(), layerInfo);
			layerList.add(layerInfo);

			if (mapServiceLayerInfo.getParentLayerId() >= 0) {
				// This is not a top layer - add it to parent map
				parentRelationMap.put(layerInfo,
						mapServiceLayerInfo.getParentLayerId());

			} else {
				// This is a top layer
				topLayerList.add(layerInfo);
			}
		}

		// Now run through the parent map to link parent with
		// children
		for (Map.Entry<ArcGISLayerInfo, Integer> entry : parentRelationMap
				.entrySet()) {
			if (entry.getKey() != null) {
				ArcGISLayerInfo parentLayer = layerInfoIdMap.get(entry
						.getValue());

				// A layer whose parent id matches no layer is left unlinked. It is in the returned
				// array but is neither top-level nor anyone's child.
				if (parentLayer != null) {
					// Yes, there is the parent layer in the list.
					// Add as child to this layer.
					ArcGISLayerInfo childLayer = entry.getKey();

					// Children are added in input order because both maps keep insertion order.
					parentLayer.layers.add(childLayer);

					childLayer.parentLayer = parentLayer;
				}
			}
		}

		return layerList.toArray(new ArcGISLayerInfo[0]);
	}

	@Override
	public boolean isTimeAware() {
		if (isInitialized())
			return timeInfo != null;
		return false;
	}

	public Map<Integer, LayerTimeOptions> getTimeOptions() {
		return timeOptions;
	}

	/**
	 * Set the time options for one or more layers.
	 * 
	 * <p>
	 * To remove all time options, set null or an empty map as the parameter
	 * value.
	 * 
	 * @param timeOptions
	 *            a Map of layer index and time options
	 */
	public void setTimeOptions(Map<Integer, LayerTimeOptions> timeOptions) {
		// Non-empty input is merged: existing {0: a} plus {1: b} gives {0: a, 1: b}. Null or empty
		// input clears all options.
		if (timeOptions != null && !timeOptions.isEmpty()) {
			this.timeOptions.putAll(timeOptions);
		} else {
			this.timeOptions.clear();
		}
	}

	/**
	 * Query time extent of the Layer
	 * 
	 * @return timeextent of the layer
	 */
	@Override
	public TimeExtent getTimeExtent() {
		if (isTimeAware())
			return timeInfo.getTimeExtent();
		return null;

	}

	/**
	 * Queries current used time extent for exporting map, It should be in scope
	 * of {@link TimeInfo#getTimeExtent() time extent} of the layer.
	 * 
	 * @return time extent for exporting map.
	 * @see #getTimeExtent()
	 */
	@Override
	public TimeExtent getTimeInterval() {
		return timeInterval;
	}

	/**
	 * Sets current used time extent for exporting map,
	 * 
	 * @param timeInterval
	 *            the timeInterval to set
	 */
	@Override
	public void setTimeInterval(TimeExtent timeInterval) {
		this.timeInterval = timeInterval;
		// Requests a new export so the map shows the new time window.
		refresh();
	}

	@Override
	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	/**
	 * Returns the capabilities of the ArcGIS Server dynamic map service layer.
	 * 
	 * @return the capabilities of the map service
	 */
	public String getCapabilities() {
		return this.capabilities;
	}

	/**
	 * Returns the top-level layers of the ArcGIS Server dynamic map service.
	 * 
	 * @return top-level {@link ArcGISLayerInfo}s
	 */
	public ArcGISLayerInfo[] getLayers() {
		return this.layers;
	}

	/**
	 * Get all the {@link ArcGISLayerInfo}s of this layer.
	 * 
	 * @return an array of {@link ArcGISLayerInfo}
	 */
	public ArcGISLayerInfo[] getAllLayers() {
		return this.allLayers;
	}

	@Override
	protected byte[] getImage(int width, int height, Envelope env)
			throws Exception {
		// allLayers can be null before initialization, in which case exportMap sends no
		// hidden-layer list.
		return exportMap(width, height, env, getAllLayers());
	}

	byte[] exportMap(int width, int height, Envelope env,
			ArcGISLayerInfo[] layers) throws Exception {
		ExportMapParameters mapParam = new ExportMapParameters(env, getSpatialReference(), width,
				height);
		mapParam.setLayerDefinitions(getLayerDefinitions());
		mapParam.setRequestOption(isWrapAroundEnabled());
		mapParam.setCenterMeridian(getCenterMeridan());
		mapParam.setCrossesDateline(isCrossDateline());

		ExportMapTask exporter = new ExportMapTask(mapParam, getUrl(),
				getCredentials());
		// invisible sub-layers.
		if (layers != null && layers.length > 0) {
			StringBuilder hideLayerIds = new StringBuilder();
			boolean comma = false;
			for (ArcGISLayerInfo layerInfo : layers) {
				// Only leaf layers are listed, and group layers are hidden through their leaves. A
				// leaf is hidden when it or any ancestor is not visible. Hidden leaves 3 and 5
				// give "3,5".
				if (layerInfo.getLayers() == null
						|| layerInfo.getLayers().length < 1) {
					// real data layers.
					if (!isEffectivelyVisible(layerInfo)) {
						// append to hide layers
						if (comma) {
							hideLayerIds.append(",");
						} else {
							comma = true;
						}
						hideLayerIds.append(layerInfo.id);
					}
				}
			}
			// An empty string is still set when every leaf is visible.
			mapParam.setSubLayersVisibility(hideLayerIds.toString());
		}
		mapParam.setDpi(getDpi());
		mapParam.setOutSpatialReference(getSpatialReference());

		// Time options and interval are sent only for a time-aware layer. A null interval leaves
		// the time extent unset.
		if (isTimeAware()) {
			Map<Integer, String> layerTimeOptions = new HashMap<Integer, String>();
			for (Map.Entry<Integer, LayerTimeOptions> entry : timeOptions.entrySet())
				layerTimeOptions.put(entry.getKey(), entry.getValue().getTimeOptions());
			mapParam.setLayerTimeOptions(layerTimeOptions);
			if (timeInterval != null) {
				mapParam.setTimeExtent(timeInterval);
			}
		}

		return exporter.execute();
	}

	/**
	 * True only if the layer and every ancestor have visible set.
	 */
	private boolean isEffectivelyVisible(ArcGISLayerInfo layer) {
		if (layer.getParentLayer() != null)
			return layer.visible
					& isEffectivelyVisible(layer.getParentLayer());
		return layer.visible;

	}

	static ArcGISLayerInfo createLayerInfo(com.esri.core.internal.value.Layer layerInfo,
			ArcGISLayerInfo parentLayer, int[] visiblelayers,
			int[] invisibleLegendLayers) {

		ArcGISLayerInfo newLayerInfo = new ArcGISLayerInfo(layerInfo.getName(),
				layerInfo.getId());
		newLayerInfo.setMinScale(layerInfo.getMinScale());
		newLayerInfo.setMaxScale(layerInfo.getMaxScale());
		// A non-empty id list alone decides visibility. A null or empty list falls back to the
		// service's default visibility. binarySearch needs the list sorted ascending.
		if (visiblelayers != null && visiblelayers.length > 0) {
			newLayerInfo.visible = Arrays.binarySearch(visiblelayers,
					newLayerInfo.id) >= 0;
		} else {
			newLayerInfo.visible = layerInfo.isDefaultVisibility();
		}

		// Ids found here get showLegend false. Other layers keep the default of true.
		if (invisibleLegendLayers != null && invisibleLegendLayers.length > 0) {
			newLayerInfo.showLegend = Arrays.binarySearch(invisibleLegendLayers,
					newLayerInfo.id) < 0;
		}
		if (parentLayer != null) {
			parentLayer.addLayer(newLayerInfo);
		}
		return newLayerInfo;

	}

	public Map<Integer, String> getLayerDefinitions() {
		return layerDefinitions;
	}

	public void setLayerDefinitions(Map<Integer, String> layerDefinitions) {
		this.layerDefinitions = layerDefinitions;
	}

	@Override
	public ArcGISPopupInfo getPopupInfo(int layerId) {
		ArcGISPopupInfo popupInfo = super.getPopupInfo(layerId);
		// Layer details are fetched once per popup. A failure is logged and the popup is returned
		// without them, so the next call tries again.
		if (popupInfo != null && popupInfo.layerInfo == null) {
			try {
				popupInfo.fetchLayerInfo(popupInfo.layerUrl, credentials);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
		}
		return popupInfo;
	}

	public ArcGISPopupInfo createPopupInfo(int layerId) {
		ArcGISPopupInfo popupInfo = getPopupInfo(layerId);
		// No popup exists for this layer, so one is built from the layer's fields, keyed by name
		// with the alias as label, in service field order. On failure the popup is returned with
		// whatever was set before the error.
		if (popupInfo == null) {
			popupInfo = new ArcGISPopupInfo(new PopupInfo());
			try {
				popupInfo.fetchLayerInfo(getUrl() + "/" + layerId, credentials);
				Map<String, PopupFieldInfo> infos = new LinkedHashMap<String, PopupFieldInfo>();
				for (Field f : popupInfo.layerInfo.getFields()) {
					PopupFieldInfo field = new PopupFieldInfo();
					field.setFieldName(f.getName());
					field.setLabel(f.getAlias());
					infos.put(f.getName(), field);
				}
				popupInfo.setFieldInfos(infos);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
		}
		return popupInfo;
	}

	/**
	 * Retrieves the legend infos of the layers of this dynamic map service
	 * layer, if legends are shown and they were not retrieved yet.
	 * 
	 * 
	 * @return boolean value to indicate the outcome result of legend retrive.
	 *         true(success),false(failure).
	 */
	public boolean retrieveLegendInfo() {
		// Only success is cached, so a failed or skipped fetch is tried again on the next call.
		// Returns false while legends are hidden.
		if (!legendInfoLoaded && isShowLegend()) {
			legendInfoLoaded = fetchLegend((MapServiceInfo) serviceInfo,
					this.allLayers, getCredentials());
		}

		return legendInfoLoaded;
	}

	/**
	 * Any exception while fetching counts as failure instead of propagating.
	 */
	static boolean fetchLegend(MapServiceInfo serviceInfo, ArcGISLayerInfo[] layers,
			UserCredentials credentials) {
		int index = 0;
		boolean ret = false;
		try {
			com.esri.core.internal.legend.task.LegendTask legendLog = new com.esri.core.internal.legend.task.LegendTask(
					layers, serviceInfo.getUrl(), credentials);
			ret = legendLog.execute();
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
}
