/*
 * Loads a web map's layers on a background thread and adds them to a MapView when done.
 * doInBackground runs loadLayers, which gathers base-map and operational layers and runs a
 * federated-server check per layer. submitLayerLoads then turns each layer into a map layer, or
 * into a pooled job that fetches map-service info, and loadLayers waits for those jobs before
 * picking tiled or dynamic layers. onPostExecute adds the results in order, and
 * CredentialLoadListener answers credential errors from the shared CredentialCache before asking
 * the caller's listener.
 */
package com.esri.android.map;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.map.WebMapLoadTask.LoadResult;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISImageServiceLayer;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.android.map.ogc.WMSLayer;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.FederatedServerHandler;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.wms.WMSExtent;
import com.esri.core.internal.tasks.wms.WMSLayerInfo;
import com.esri.core.internal.tasks.wms.WMSServiceInfo;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.FeatureCollection;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.portal.WebMapSubLayer;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The result map is keyed by web map layer and keeps insertion order, which becomes the order in
 * which layers are added to the view.
 */
class WebMapLoadTask2 extends
		AsyncTask<WebMap, Integer, Map<WebMapLayer, Layer>> implements
		WebMapLayerLoader {
	final OnWebMapLoadListener loadListener;
	final MapView mapView;
	/**
	 * Set by loadLayers and then read by loadServiceInfo, notifyLayerAdded and the credential
	 * listeners, so it is null until the background step has started.
	 */
	WebMap webMap;
	/**
	 * Copied from the web map in loadLayers and given to every layer built here, including each
	 * feature-collection sublayer, as its initial extent.
	 */
	Envelope initExtent;
	/**
	 * When non-null this base map replaces the web map's own base map.
	 */
	final BaseMap baseMap;

	/**
	 * The same instance runs the federated-server check in loadLayers and is later asked for
	 * credentials by URL when service layers are built.
	 */
	final FederatedServerHandler federationChecker = new FederatedServerHandler();

	public WebMapLoadTask2(final MapView mapView, final BaseMap baseMap,
			final OnWebMapLoadListener listener) {
		super();
		loadListener = listener;
		this.mapView = mapView;
		this.baseMap = baseMap;
	}

	/**
	 * Returns only layers that were built, in load order; on any failure the layers collected so
	 * far are still returned.
	 */
	protected Map<WebMapLayer, Layer> loadLayers(WebMap... params) {
		final Map<WebMapLayer, Layer> layersMap = new LinkedHashMap<WebMapLayer, Layer>();
		try {
			// Only the first argument is used; a null array gives an empty result, and an empty
			// array throws, which lands in the Throwable handler below.
			this.webMap = params == null ? null : params[0];

			// webMap could be null and it is possible
			if (this.webMap == null)
				return layersMap;

			// Save this to make life easier
			this.initExtent = this.webMap.getInitExtent();

			// Collects layers in draw order: base-map layers first, then operational layers, then
			// the base-map reference layer.
			final ArrayList<WebMapLayer> webMapLayers = new ArrayList<WebMapLayer>();
			final BaseMap baseMap2Use = this.baseMap != null ? this.baseMap : this.webMap
					.getBaseMap();
			final List<WebMapLayer> systemeBaseMapLayers = baseMap2Use == null ? null
					: baseMap2Use.getBaseMapLayers();
			// Non-reference base-map layers are appended here and the reference layer, if any, is
			// held back.
			WebMapLayer referenceLayer = extractReferenceLayer(webMapLayers,
					systemeBaseMapLayers);
			// The return value is discarded, so only the non-reference operational layers reach
			// the list.
			extractReferenceLayer(webMapLayers, this.webMap
					.getOperationalLayers());

			// The reference layer goes in after all other layers so it is last in the result map.
			if (referenceLayer != null) {
				webMapLayers.add(referenceLayer);
			}

			// Use the portal to do the federated server check for each layer
			if (webMap.getInfo() != null) {
				final Portal portal = webMap.getInfo().getPortal();
				if (portal != null) {
					// A failed check is logged and the layer still loads, unless the failure was
					// an InterruptedIOException; those layers are recorded and skipped by
					// submitLayerLoads.
					for (WebMapLayer layer : webMapLayers) {
						try {
							federationChecker.checkFederatedServer(portal, layer);
						} catch (Exception e) {
							Log.d("ArcGIS",
									"Fails to do the federated server check for layer: "
											+ layer.getUrl());
							if (e instanceof InterruptedIOException) {
								if (interruptedLayers == null)
									interruptedLayers = new HashSet<WebMapLayer>();
								interruptedLayers.add(layer);
							}
						}
					}
				}
			}

			if (!webMapLayers.isEmpty()) {
				// Each value is either a Future for a map-service info job, a ready Layer, or null
				// when a layer could not be made.
				final Map<WebMapLayer, ?> layersValuesMap = submitLayerLoads(webMapLayers);

				// Stays null until a base layer's service info arrives; while null,
				// createLayerFromService accepts any tiled service as tiled.
				SpatialReference mapRef = null;
				for (final Map.Entry<WebMapLayer, ?> entry : layersValuesMap
						.entrySet()) {
					final Object oLayer = entry.getValue();
					if (oLayer == null)
						continue;

					Object oServiceInfo = null;
					final WebMapLayer webMapLayer = entry.getKey();
					Layer layer2Add;
					if (oLayer instanceof Future<?>) {
						final Future<?> future = (Future<?>) oLayer;
						// Blocks this worker thread until the pooled job ends; a failed job throws
						// here and ends the loop through the Throwable handler.
						oServiceInfo = future.get();
						// serviceInfo could be null
						if (oServiceInfo == null)
							continue;

						// Proceed with the simple service
						@SuppressWarnings("unchecked")
						final LoadResult<MapServiceInfo> svsInfo = (LoadResult<MapServiceInfo>) oServiceInfo;
						// The first base layer decides the map's spatial reference
						if (mapRef == null && svsInfo.value != null) {
							// mapRef is set before the layer is created, so the first base layer
							// is compared with its own spatial reference. A later tiled
							// operational service in another spatial reference becomes a dynamic
							// layer.
							if (webMapLayer != null && webMapLayer._isBaseLayer) {
								mapRef = svsInfo.value.getSpatialReference();
							}
						}
						layer2Add = createLayerFromService(webMapLayer, svsInfo, mapRef);
					} else {
						// Non-future values were built directly by the create methods in
						// submitLayerLoads.
						layer2Add = (Layer) oLayer;
					}

					// Layer could be null
					if (layer2Add != null) {
						// Layers for which nothing was built are left out of the result.
						layersMap.put(webMapLayer, layer2Add);
					}
				}
			}

		} catch (UnsupportedOperationException uoe) {
			// Raise the unsupported content notice
			mapView.sendStatus(OnStatusChangedListener.STATUS.fromInt(-3001));
			// Besides the status sent to the view, the error is logged and the partial result is
			// still returned.
			Log.e("ArcGIS", "Unsupported WebMap content.", uoe);
		} catch (Throwable e) {
			// Notify the error for loading the WebMap
			mapView.onWebMapInitError(e);
		}
		return layersMap;
	}

	/**
	 * Created only on the first interrupted check; filled in loadLayers before submitLayerLoads
	 * reads it.
	 */
	private Set<WebMapLayer> interruptedLayers = null;

	/**
	 * Runs on the UI thread after loadLayers and adds every result layer to the view in map order.
	 */
	protected void addLayersToView(final Map<WebMapLayer, Layer> layersMap) {
		super.onPostExecute(layersMap);

		if (mapView == null)
			return;

		// Add result layers to mapview.
		// Only the first layer is scheduled for initialization here if it is
		// a KML layer.
		boolean kmlLayerCreated = true;
		for (Map.Entry<WebMapLayer, Layer> layerEntry : layersMap.entrySet()) {
			final Layer layer = layerEntry.getValue();
			if (kmlLayerCreated) {
				if (layer instanceof KMLLayer) {
					layer.scheduleInitLayer();
				}
				// Turns the flag from true to false after the first entry, so this block never
				// runs again.
				kmlLayerCreated = kmlLayerCreated ? false : true;
			}

			if (layer != null)
				mapView.addLayer(layer);
		}
	}

	/**
	 * A KML layer that is not at index 0 of the view takes the view's spatial reference before it
	 * is initialized. The first KML layer was already scheduled in addLayersToView without it.
	 */
	void notifyLayerAdded(WebMapLayer wmLayer, Layer layer,
			UserCredentials credentials) {
		// A KML layer that is not the first layer takes the map's spatial
		// reference before its initialization
		if (layer instanceof KMLLayer) {
			if (layer != mapView.getLayer(0)) {
				layer.setDefaultSpatialReference(mapView.getSpatialReference());
				layer.scheduleInitLayer();
			}
		}

		if (loadListener != null) {
			loadListener.onWebMapLayerAdd(mapView, webMap, wmLayer, layer,
					credentials);
		}
	}

	/**
	 * Builds one entry per loadable layer in the same order as the input, so the caller can keep
	 * that order.
	 */
	private Map<WebMapLayer, ?> submitLayerLoads(
			ArrayList<WebMapLayer> wmlayers) {
		final LinkedHashMap<WebMapLayer, Object> layerServiceInfos = new LinkedHashMap<WebMapLayer, Object>();

		for (final WebMapLayer layer : wmlayers) {
			if (layer == null)
				continue;

			// Skip the layer whose federated server check
			// failed because of IO error
			if (interruptedLayers != null && interruptedLayers.contains(layer))
				continue;

			// A null URL keeps the layer only when it is a feature collection; any other null-URL
			// layer is dropped without notice.
			String url = layer.getUrl();
			// Feature collection layer
			if (url == null) {
				if (layer.isFeatureCollection()) {
					Log.d("ArcGIS.LifeCycle",
							"--> found webmap.featurecollection: "
									+ layer.getTitle());
					layerServiceInfos.put(layer,
							createFeatureCollectionLayer(layer));
				}
				continue;
			}

			// Check if the URL ends with /MapServer, with or without a
			// trailing forward slash
			if (url.matches(".+/MapServer/?$")) {
				try {
					Log.d("ArcGIS.LifeCycle", "--> found MapServer layer "
							+ url);

					final MapServiceInfoTask task = new MapServiceInfoTask(url,
							federationChecker.getCredentials(url));

					final WebMapLoadTask smJob = new WebMapLoadTask(
							task, webMap, mapView, layer,
							new CredentialLoadListener());

					// The job runs on the view's task pool, and its Future is resolved later in
					// loadLayers, where the tiled or dynamic layer is chosen.
					final Future<?> future = mapView.mapSurface.taskPool.executor
							.submit(smJob);

					layerServiceInfos.put(layer, future);
				} catch (Exception e) {
					// On failure no entry is stored, so the layer is left out of the result.
					Log.e("ArcGIS", "Failed to load a map layer!", e);
				}
			} else if (url.contains("/FeatureServer")
					|| url.matches(".+/MapServer/\\d+.*")) {
				// It is a FeatureServer url or the url points to a specific
				// layer of a map service
				Log.d("ArcGIS.LifeCycle", "--> found webmap.featurelayer: "
						+ url);
				try {
					layerServiceInfos.put(layer, createFeatureLayer(layer));
				} catch (Exception e) {
					Log.d("ArcGIS.LifeCycle",
							"Exception loading featurelayer: " + e.getMessage());
				}
			} else if (url.contains("/ImageServer")) {
				Log.d("ArcGIS.LifeCycle", "--> found webmap.imagelayer: "
						+ url);
				try {
					layerServiceInfos.put(layer, createImageLayer(layer));
				} catch (Exception e) {
					Log.d("ArcGIS.LifeCycle",
							"Exception loading imagelayer: " + e.getMessage());
				}
			} else if (url.startsWith("BingMaps")) {
				Log.d("ArcGIS.LifeCycle", "--> found Bing Maps: " + url);
				layerServiceInfos.put(layer, createBingLayer(layer));
			} else if (url.startsWith("OpenStreetMap")) {
				Log.d("ArcGIS.LifeCycle", "--> found OpenStreetMap: " + url);
				layerServiceInfos.put(layer, createOpenStreetLayer(layer));
			} else if (layer.getType() == WebMapLayer.Type.CSV) {
				Log.d("ArcGIS.LifeCycle", "--> found CSV layer: " + url);
				layerServiceInfos.put(layer, createCsvLayer(layer));
			} else if (layer.getType() == WebMapLayer.Type.WMS) {
				Log.d("ArcGIS.LifeCycle", "--> found WMS layer: " + url);
				layerServiceInfos.put(layer, createWmsLayer(layer));
			} else if (layer.getType() == WebMapLayer.Type.KML) {
				Log.d("ArcGIS.LifeCycle", "--> found KML layer: " + url);
				layerServiceInfos.put(layer, createKmlLayer(layer));
			} else {
				Log.d("ArcGIS.LifeCycle", "XXX Unsupported webmap.layer: "
						+ url);
				// An unsupported operational layer only sends a status to the view, while an
				// unsupported base layer reports a web map init error. In both cases the loop goes
				// on.
				if (!layer._isBaseLayer) {
					mapView.sendStatus(OnStatusChangedListener.STATUS.fromInt(-3002));
				} else {
					mapView.onWebMapInitError(new UnsupportedOperationException(
							"WebMap.Layer: " + url));
				}
			}
		}
		return layerServiceInfos;
	}

	/**
	 * Called during the initialization of every layer to apply the WebMap
	 * Settings on the layer.
	 * 
	 * @param webMapLayer
	 *            the web map layer holding the settings, may be null
	 * @param layer2
	 *            the layer to configure
	 * @param initLayerNow
	 *            whether the layer is attached to this loader and the web map
	 *            layer in one call
	 * @return the configured layer
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	Layer applyWebMapSettings(WebMapLayer webMapLayer, Layer layer2,
			boolean initLayerNow) {
		// Without a web map layer only the initial extent, the loader link and scheduling are
		// applied.
		if (webMapLayer != null) {

			layer2.setTitle(webMapLayer.getTitle());

			// Visible or not
			if (!webMapLayer.isVisible())
				layer2.setVisible(false);

			Map popupInfos = null;
			Map<Integer, String> queryUrls = null;
			// Popup infos and query URLs are keyed by sublayer id when sublayers exist; otherwise
			// a whole-layer popup uses key 0.
			if (webMapLayer.getLayers() != null) {
				if (!webMapLayer.getLayers().isEmpty()) {
					// Both maps are created whenever sublayers exist, even if no sublayer carries
					// a popup.
					popupInfos = new HashMap();
					queryUrls = new HashMap<Integer, String>();

					// Add sublayer popup infos
					for (WebMapSubLayer subLayer : webMapLayer.getLayers()) {
						if (subLayer.getWebMapPopupInfo() != null) {
							final ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(
									subLayer.getWebMapPopupInfo());
							popupInfos.put(subLayer.getLayerId(), popupInfo);
						}

						// Use the layer URL for queries
						String queryURL = null;
						if (subLayer.getLayerURL() == null) {
							// With no sublayer URL, the query URL is the service URL plus the
							// sublayer id; for id 2 that is the service URL followed by /2.
							queryURL = new StringBuilder(webMapLayer.getUrl())
									.append("/").append(subLayer.getLayerId())
									.toString();
						} else {
							queryURL = subLayer.getLayerURL();
						}
						if (queryURL != null)
							queryUrls.put(subLayer.getLayerId(), queryURL);
					}
				}
			} else {
				final WebMapPopupInfo webMapPopupInfo = webMapLayer
						.getWebMapPopupInfo();
				if (webMapPopupInfo != null) {
					popupInfos = new HashMap();
					queryUrls = new HashMap<Integer, String>();
					final ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(
							webMapPopupInfo);
					popupInfos.put(0, popupInfo);
					// Use the layer URL specified in the popup info
					if (webMapPopupInfo.getLayerUrl() != null
							&& webMapPopupInfo.getLayerUrl().trim().length() > 0) {
						// A blank or whitespace-only popup layer URL falls back to the service
						// URL.
						queryUrls.put(0, webMapPopupInfo.getLayerUrl());
					} else {
						// Use the service URL
						queryUrls.put(0, webMapLayer.getUrl());
					}
				}
			}
			// Both maps stay null when there are no sublayers and no popup info.
			layer2.setPopupInfos(popupInfos);
			layer2.setQueryUrls(queryUrls);

			// Min and max scale
			layer2.setMinScale(webMapLayer.getMinScale());
			layer2.setMaxScale(webMapLayer.getMaxScale());

			// Opacity
			layer2.setOpacity(webMapLayer.getOpacity());
			layer2.setWebMapBaselayer(webMapLayer._isBaseLayer);
			layer2.setShowLegend(webMapLayer.isShowLegend());
		}

		// Initial extent
		layer2.setInitialExtent(initExtent);

		// Image and feature layers pass true; other callers pass false and link the loader and web
		// map layer with two separate calls.
		if (initLayerNow) {
			layer2.attachWebMapLayer(this, webMapLayer);
		} else {
			// Set the loader on the layer to load the service info
			layer2.setLoader(this);
			layer2.setWebMapLayer(webMapLayer);
		}

		// Scheduled last so initialization sees every setting above.
		layer2.scheduleInitLayer();

		return layer2;
	}

	/**
	 * Creates a tiled map layer if the service is tiled and matches the map's
	 * spatial reference, otherwise a dynamic map layer.
	 * 
	 * @param webMapLayer
	 * @param loadResult
	 *            the service info and credentials of the map service
	 * @param mapReference
	 *            the spatial reference of the map, may be null
	 * @return the created layer
	 * @throws Exception
	 */
	Layer createLayerFromService(final WebMapLayer webMapLayer,
			final LoadResult<MapServiceInfo> loadResult, final SpatialReference mapReference)
			throws Exception {
		// The credentials come with the service info and are passed to the new layer.
		final MapServiceInfo serviceInfo = loadResult.value;
		final UserCredentials credentials = loadResult.credentials;
		// Create a service layer
		Layer mapServiceLayer = null;
		// A tiled service becomes a tiled layer only when no map spatial reference is set yet or
		// the two references compare equal; otherwise it is drawn as a dynamic layer.
		if (serviceInfo.getTileInfo() != null
				&& (mapReference == null || JsonUtil.compareSpatialReference(mapReference, serviceInfo.getSpatialReference()))) {
			// Create tile service layer if the service is tiled
			Log.d("ArcGIS.LifeCycle", "--> found TileLayer: "
					+ webMapLayer.getUrl());
			mapServiceLayer = new ArcGISTiledMapServiceLayer(
					webMapLayer.getUrl(), credentials, false);
		} else {
			Log.d("ArcGIS.LifeCycle", "--> found DynamicLayer: "
					+ webMapLayer.getUrl());
			// Use the default setting of visible/invisible layers
			mapServiceLayer = new ArcGISDynamicMapServiceLayer(
					webMapLayer.getUrl(), webMapLayer.getVisibleLayers(),
					webMapLayer.getInvisibleLegendLayers(), credentials, false);

			// Set the layer definition
			if (webMapLayer.getLayers() != null
					&& webMapLayer.getLayers().size() > 0) {
				// Only sublayers whose definition JSON holds a definitionExpression get an entry.
				final Map<Integer, String> definitions = new HashMap<Integer, String>();
				for (WebMapSubLayer subLayer : webMapLayer.getLayers()) {
					final String defExp = parseDefinitionExpression(
							subLayer.getLayerId(),
							subLayer.getLayerDefinition());

					if (defExp != null) {
						definitions.put(subLayer.getLayerId(), defExp);
					}
				}
				((ArcGISDynamicMapServiceLayer) mapServiceLayer)
						.setLayerDefinitions(definitions);
			}
		}
		// Gives the layer the service info already fetched by the pooled job.
		mapServiceLayer.setServiceInfo(serviceInfo);

		mapServiceLayer = applyWebMapSettings(webMapLayer, mapServiceLayer,
				false);

		return mapServiceLayer;
	}

	/**
	 * Returns the top-level definitionExpression of the JSON, or null. For
	 * {"definitionExpression":"POP > 1000","drawingInfo":{}} the result is POP > 1000.
	 */
	String parseDefinitionExpression(int layerId, String layerDefinition) {
		String defExpression = null;
		try {
			// Read the definitionExpression from the layer definition JSON
			if (layerDefinition != null) {

				final JsonParser jsonParser = JsonUtil
						.createParser(layerDefinition);
				if (jsonParser != null) {
					jsonParser.nextToken();
					if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
						// Walks top-level fields only; skipChildren steps over nested objects and
						// arrays, so a nested definitionExpression is ignored and a repeated
						// top-level one keeps the last value.
						while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
							final String fieldName = jsonParser
									.getCurrentName();

							jsonParser.nextToken();
							if ("definitionExpression".equals(fieldName)) {
								defExpression = jsonParser.getText();
							}
							jsonParser.skipChildren();
						}
					}
				}
			}
		} catch (Exception e) {
			// Parse errors are logged and give null, so the sublayer gets no definition.
			Log.i("ArcGIS", "Failed to parse the layer expression for layer :"
					+ layerId, e);
		}
		return defExpression;
	}

	Layer createBingLayer(final WebMapLayer layer) {
		// A null, empty or whitespace-only app id sends a status and returns null; loadLayers then
		// skips that entry.
		if (mapView.bingMapsAppId == null
				|| mapView.bingMapsAppId.trim().equals("")) {
			final UnsupportedOperationException unsupportedEx = new UnsupportedOperationException(
					"A Bing Maps layer cannot be created if no appID is provided. "
							+ "Please provide a valid appID.");
			Log.e("ArcGIS", "Missing AppId:", unsupportedEx);
			mapView.sendStatus(OnStatusChangedListener.STATUS.fromInt(-1005));
			return null;
		} else {
			// Removes only the first BingMaps prefix, and the rest of the URL text picks the map
			// style.
			final String urlLayerTxt = layer.getUrl().replaceFirst("BingMaps",
					"");
			final BingMapsLayer.MapStyle mapstyle = BingMapsLayer.MapStyle
					.fromString(urlLayerTxt);

			final Layer bLayer = applyWebMapSettings(layer, new BingMapsLayer(
					mapView.bingMapsAppId, mapstyle, false), false);
			return bLayer;
		}
	}

	Layer createOpenStreetLayer(WebMapLayer layer) {
		final Layer oLayer = applyWebMapSettings(layer,
				new OpenStreetMapLayer(false), false);
		return oLayer;
	}

	Layer createImageLayer(final WebMapLayer layer) throws Exception {
		final ImageServiceParameters params = new ImageServiceParameters();
		// Band ids are set only when the web map gives them, so otherwise the service defaults
		// apply.
		if (layer.getBandIds() != null)
			params.setBandIds(layer.getBandIds());
		final ArcGISImageServiceLayer imgServiceLayer = new ArcGISImageServiceLayer(
				layer.getUrl(), params,
				federationChecker.getCredentials(layer.getUrl()), false);

		return applyWebMapSettings(layer, imgServiceLayer, true);
	}

	Layer createFeatureLayer(final WebMapLayer layer) throws Exception {
		String query = null;
		// The layer definition override becomes the feature layer's query.
		if (layer.getLayerDefinitionOverride() != null) {
			query = layer.getLayerDefinitionOverride();
		}

		// The web map mode is mapped by name; a name ArcGISFeatureLayer.MODE lacks throws, and
		// submitLayerLoads catches it and skips the layer.
		final ArcGISFeatureLayer.MODE runtimeMode = layer.getMode() == null ? null
				: ArcGISFeatureLayer.MODE.valueOf(layer.getMode().toString());
		final Layer fLayer = new ArcGISFeatureLayer(
				layer.getUrl(), query, runtimeMode, false,
				federationChecker.getCredentials(layer.getUrl()));

		// The capabilities override is stored as the layer's service info.
		fLayer.setServiceInfo((Object) layer.getCapabilitiesOverride());

		return applyWebMapSettings(layer, fLayer, true);
	}

	Layer createKmlLayer(WebMapLayer layer) {
		final String kmlUrl = layer.getUrl();
		// Does not go through applyWebMapSettings: only title, loader, web map layer, folders,
		// opacity and visibility are set, and initialization is left to addLayersToView or
		// notifyLayerAdded.
		final KMLLayer kmlLayer = new KMLLayer(kmlUrl,
				SpatialReference.create(4326), false);
		((Layer) kmlLayer).setTitle(layer.getTitle());
		((Layer) kmlLayer).setLoader(this);
		((Layer) kmlLayer).setWebMapLayer(layer);
		int[] visibleFolders = layer.getVisibleFolders();
		// Visible folder ids are copied into a list that is passed as service info; an empty array
		// sets nothing.
		if (visibleFolders != null && visibleFolders.length > 0) {
			final ArrayList<Integer> servicesList = new ArrayList<Integer>();
			for (int i : visibleFolders)
				servicesList.add(new Integer(i));
			((Layer) kmlLayer).setServiceInfo(servicesList);
		}
		// Apply the transparency
		kmlLayer.setOpacity(layer.getOpacity());

		// Apply the visibility
		kmlLayer.setVisible(layer.isVisible());
		return kmlLayer;
	}

	Layer createCsvLayer(final WebMapLayer layer) {
		// The CSV content comes from the layer definition override, and the URL, delimiter and
		// coordinate field names are copied into the config.
		final String content = layer.getLayerDefinitionOverride();
		final CSVLayer.CSVConfig config = new CSVLayer.CSVConfig();
		config.columnDelimiter = layer.getColumnDelimiter();
		config.url = layer.getUrl();
		config.latitudeField = layer.getLatitudeFieldName();
		config.longitudeField = layer.getLongitudeFieldName();

		final CSVLayer csvLayer = new CSVLayer(content, config, false);
		return applyWebMapSettings(layer, csvLayer, false);
	}

	Layer createWmsLayer(final WebMapLayer layer) {
		// Builds the WMS service info from the web map's own data and sets it on the layer.
		final WMSServiceInfo info = new WMSServiceInfo();
		info.setVersion(layer.getWmsVersion());
		info.setMapUrl(layer.getMapUrl());

		final WMSExtent extent = new WMSExtent();
		// Only the exact string 1.3.0 selects the 1.3.0 extent version; any other version string
		// uses the legacy one.
		if (layer.getWmsVersion().equals("1.3.0")) {
			extent.setVersion(WMSExtent.VERSION_1_3_0);
		} else {
			extent.setVersion(WMSExtent.VERSION_LEGACY);
		}
		extent.setEnvelope(layer.getExtent());
		info.setExtent(extent);

		if (layer.getSpatialRefs() != null && layer.getSpatialRefs().size() > 0) {
			final ArrayList<String> spatialRefs = new ArrayList<String>();
			for (SpatialReference sr : layer.getSpatialRefs()) {
				// Each spatial reference is written as EPSG: followed by its id, for example
				// EPSG:3857 for id 3857.
				spatialRefs.add("EPSG:" + sr.getID());
			}
			info.setSpatialReferences(spatialRefs);
		}

		if (layer.getLayers() != null && layer.getLayers().size() > 0) {
			final ArrayList<WMSLayerInfo> layerInfos = new ArrayList<WMSLayerInfo>();

			for (WebMapSubLayer subLayer : layer.getLayers()) {
				final WMSLayerInfo wmsLayerInfo = new WMSLayerInfo();
				wmsLayerInfo.setName(subLayer.getName());
				wmsLayerInfo.setTitle(subLayer.getTitle());
				wmsLayerInfo.setLegendUrl(subLayer.getLegendURL());
				layerInfos.add(wmsLayerInfo);
			}
			info.setLayers(layerInfos);
		}
		// Visible WMS layer names are passed as an array, or null when the web map lists none.
		final Layer wmsMapLayer = new WMSLayer(layer.getUrl(), null, true,
				layer.getWmsVisibleLayers() != null ? layer
						.getWmsVisibleLayers().toArray(new String[0]) : null,
				null, false);
		wmsMapLayer.setServiceInfo(info);
		return applyWebMapSettings(layer, wmsMapLayer, false);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	GroupLayer createFeatureCollectionLayer(WebMapLayer layer) {
		GroupLayer layerFeatureColl = null;

		final FeatureCollection fc = layer.getFeatureCollection();
		if (fc != null && fc.getLayers() != null && fc.getLayers().size() > 0) {
			layerFeatureColl = new GroupLayer();
			layerFeatureColl.setTitle(layer.getTitle());

			// Each sublayer becomes a feature layer built from its own layer definition and
			// feature set, with settings copied from the parent web map layer.
			for (int i = 0; i < fc.getLayers().size(); i++) {
				final WebMapSubLayer subLayer = fc.getLayers().get(i);
				String layerDefinition = subLayer.getLayerDefinition();
				final FeatureSet featureSet = subLayer.getFeatureSet();

				com.esri.core.map.FeatureSetUtil.prepare(featureSet);
				final Layer fLayer = new ArcGISFeatureLayer(layerDefinition,
						null, featureSet, null, false);
				fLayer.setInitialExtent(initExtent);
				// Set visible if needs
				if (!layer.isVisible())
					fLayer.setVisible(false);
				ArcGISPopupInfo popupInfo = null;
				if (subLayer.getWebMapPopupInfo() != null) {
					popupInfo = new ArcGISPopupInfo(
							subLayer.getWebMapPopupInfo());
					popupInfo.setWebMapFeatureCollection(true);
				}
				final Map popupInfos = new HashMap();
				// Key 0 is always put, with a null value when the sublayer has no popup.
				popupInfos.put(0, popupInfo);
				fLayer.setPopupInfos(popupInfos);
				fLayer.setOpacity(layer.getOpacity());
				fLayer.setWebMapBaselayer(layer._isBaseLayer);
				// Each sublayer is scheduled before it joins the group, and the group is scheduled
				// after all are added.
				fLayer.scheduleInitLayer();
				layerFeatureColl.addLayer(fLayer);
			}
			layerFeatureColl.setShowLegend(layer.isShowLegend());
			layerFeatureColl.scheduleInitLayer();
		}

		return layerFeatureColl;
	}

	/**
	 * Appends non-reference layers to wmlayers in order and returns the reference layer; if
	 * several are found the last one wins.
	 */
	WebMapLayer extractReferenceLayer(ArrayList<WebMapLayer> wmlayers,
			List<WebMapLayer> systemeBaseMapLayers) {
		WebMapLayer referenceLayer = null;
		if (systemeBaseMapLayers != null) {
			for (WebMapLayer layer : systemeBaseMapLayers) {
				layer.getType();
				if (!layer.isReference()) {
					wmlayers.add(layer);
				} else {
					referenceLayer = layer;
				}
			}
		}
		return referenceLayer;
	}

	/**
	 * Called by layers that have this object as their loader. It loads synchronously on the
	 * calling thread, with a new credential listener per call.
	 */
	@Override
	public <T> LoadResult<T> loadServiceInfo(
			final AbstractServiceTask<T> task, final Layer theLayer,
			final WebMapLayer webLayer) throws Exception {
		final WebMapLoadTask<T> aTask = new WebMapLoadTask<T>(task, webMap,
				mapView, webLayer, new CredentialLoadListener());
		return aTask.load();
	}

	/**
	 * Holds credential state for one load job, so a retry does not get the same cached credentials
	 * twice.
	 */
	class CredentialLoadListener implements OnWebMapLoadListener {
		/**
		 * Once set it stays true for this listener, and every later error is only forwarded.
		 */
		boolean owningSystemFound = false;
		/**
		 * Remembered so the same cached credentials are not offered twice; without this check a
		 * failing cached login would be retried again and again.
		 */
		UserCredentials lastCredentials = null;

		@Override
		public MapLoadAction<UserCredentials> onWebMapLoadError(
				MapView theView, WebMap theWebMap, WebMapLayer webMapLayer,
				Layer theLayer, Throwable exception, UserCredentials credentials) {
			// Once an owning system URL is found for the layer, the error is
			// only passed on to the listener and null is returned
			try {
				if (webMapLayer.fetchOwningSystemURL() != null) {
					owningSystemFound = true;
				}
			} catch (Exception e) {
				Log.e("ArcGIS",
						"Failed to check the service owning system URL", e);
			}

			if (loadListener != null) {
				if (owningSystemFound) {
					loadListener.onWebMapLoadError(theView, theWebMap,
							webMapLayer, theLayer, exception, credentials);
				} else {
					// Credentials are cached per service URL and its root URL
					// so the user only has to respond once.
					String url = webMapLayer.getUrl();
					final StringBuilder simplifiedUrl = new StringBuilder();
					int serviceNameEnd = -1;
					// Cuts the URL after the service type, so a URL ending in
					// /Foo/MapServer/0/query becomes one ending in /Foo/MapServer, and all URLs of
					// a service share one cache key.
					if ((serviceNameEnd = url.indexOf("MapServer")) > 0) {
						url = simplifiedUrl.append(
								url.substring(0, serviceNameEnd)).append(
								"MapServer").toString();
					} else if ((serviceNameEnd = url.indexOf("FeatureServer")) > 0) {
						url = simplifiedUrl.append(
								url.substring(0, serviceNameEnd)).append(
								"FeatureServer").toString();
					} else if ((serviceNameEnd = url.indexOf("ImageServer")) > 0) {
						url = simplifiedUrl.append(
								url.substring(0, serviceNameEnd)).append(
								"ImageServer").toString();
					}

					if (url != null) {
						String rootURL = null;
						// Consult the credential cache
						synchronized (CredentialCache.credentialsByUrl) {
							UserCredentials cachedCredentials = CredentialCache.credentialsByUrl.get(url);
							if (cachedCredentials != null
									&& cachedCredentials != lastCredentials) {
								// Remember the credentials so the same ones
								// are not offered again and again
								lastCredentials = cachedCredentials;
								return new MapLoadAction<UserCredentials>(
										MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER,
										lastCredentials);
							}

							// Do a second pass by using the root URL
							final Pattern pattern = Pattern
									.compile("^https?://.+?/.+?/");
							final Matcher matcher = pattern.matcher(url);
							if (matcher.find()) {
								rootURL = matcher.group();

								// Try again with the matched root URL
								cachedCredentials = CredentialCache.credentialsByUrl.get(rootURL);
								if (cachedCredentials != null
										&& cachedCredentials != lastCredentials) {
									// remember the credentials for resubmitting
									// the request
									lastCredentials = cachedCredentials;
									return new MapLoadAction<UserCredentials>(
											MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER,
											cachedCredentials);
								}
							}

							// Notify the WebMapLoadListener that the credential
							// for the service is required
							final MapLoadAction<UserCredentials> loadAction = loadListener
									.onWebMapLoadError(theView, theWebMap,
											webMapLayer, theLayer, exception,
											credentials);

							// Put the user credentials into the cache for URL
							// and its root URL
							if (loadAction != null
									&& loadAction.getAction() == MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER) {
								lastCredentials = loadAction.getParameter();
								CredentialCache.credentialsByUrl.put(url, loadAction.getParameter());
								if (rootURL != null)
									CredentialCache.credentialsByUrl.put(rootURL, loadAction.getParameter());
							}
							return loadAction;
						}
					}
				}
			}

			// Reached when there is no listener or after forwarding to it once an owning system is
			// found.
			return null;
		}

		@Override
		public void onWebMapLayerAdd(MapView theView, WebMap theWebMap,
				WebMapLayer webMapLayer, Layer theMapLayer,
				UserCredentials credentials) {
			// Passes layer additions straight to the caller's listener, if any.
			if (loadListener != null) {
				loadListener.onWebMapLayerAdd(theView, theWebMap, webMapLayer,
						theMapLayer, credentials);
			}
		}
	}

	/**
	 * Runs on the UI thread with the map returned by doInBackground.
	 */
	@Override
	protected void onPostExecute(Map<WebMapLayer, Layer> result) {
		addLayersToView(result);
	}

	/**
	 * Runs on the worker thread, so loadLayers may block on the pooled service-info jobs.
	 */
	@Override
	protected Map<WebMapLayer, Layer> doInBackground(WebMap... params) {
		return loadLayers(params);
	}
}
