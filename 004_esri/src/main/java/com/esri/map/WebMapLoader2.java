/*
 * Loads a portal web map into a JMap. On a background executor it turns each web-map layer
 * description into a map layer, in the order base layers, operational layers, then reference base
 * layers, and collects them in the shared layers list. The first collected layer is added to the
 * map right away together with a map-ready listener. When the map is ready, that listener sets the
 * extent from the web map's item extent, gives KML layers the map's spatial reference, and adds
 * the remaining layers on the Swing event thread. createLayer dispatches by layer type to per-type
 * factories, each of which appends what it builds to the list. Failures go to an optional load
 * listener, whose cancel answer stops loading, and a nested callback supplies credentials to
 * service-info loads.
 */
package com.esri.map;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.OAuthCredentialBuilder;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.wms.info.WmsFormatInfo;
import com.esri.core.internal.tasks.wms.info.WmsServiceInfo;
import com.esri.core.internal.tasks.wms.info.WmsSubLayerInfo;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Bookmark;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.WebMapQuery;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.portal.FeatureCollection;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.portal.WebMapSubLayer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class WebMapLoader2 implements WebMapLayerLoader {

	/**
	 * Holds the fields of one layerDefinition JSON object that the loader uses. The scales start
	 * as NaN so that a scale missing from the JSON can be told apart from zero.
	 */
	class LayerDefinition {
		private int layerId;
		private String definitionExpression;
		private double minScale = Double.NaN;
		private double maxScale = Double.NaN;
		private DrawingInfo drawingInfo;

		/**
		 * Fields are read only when JsonHelper.isObjectStart accepts the parser position;
		 * otherwise every field keeps its default. After each name the parser is moved to its
		 * value, and unknown values are skipped with skipChildren so nested objects and arrays are
		 * consumed whole. Parse errors are printed rather than thrown, so a malformed definition
		 * yields a partly filled object. On success the loop stops with the parser on this
		 * object's END_OBJECT.
		 */
		public LayerDefinition(JsonParser parser) {
			try {
				if (JsonHelper.isObjectStart(parser)) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String currentName = parser.getCurrentName();
						parser.nextToken();

						if ("id".equals(currentName))
							layerId = parser.getIntValue();
						else if ("definitionExpression".equals(currentName))
							definitionExpression = parser.getText();
						else if ("minScale".equals(currentName))
							minScale = parser.getDoubleValue();
						else if ("maxScale".equals(currentName))
							maxScale = parser.getDoubleValue();
						else if ("drawingInfo".equals(currentName)) {
							drawingInfo = DrawingInfo.fromJson(parser);
						} else
							// Other fields are skipped
							parser.skipChildren();
					}
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public int getLayerId() {
			return layerId;
		}

		public String getDefinitionExpression() {
			return definitionExpression;
		}

		public double getMinScale() {
			return minScale;
		}

		public double getMaxScale() {
			return maxScale;
		}

		public DrawingInfo getDrawingInfo() {
			return drawingInfo;
		}
	}

	/**
	 * Registered on the map by load after the first layer has been added; mapReady finishes
	 * loading that map.
	 */
	private class MapReadyListener extends MapEventListenerAdapter {

		@Override
		public void mapReady(final MapEvent event) {
			// syncExtent also unregisters this listener, so the steps below run once per load.
			syncExtent((JMap) event.getSource());
			for (Layer l : layers) {
				// KML layers get the map's spatial reference before they are added to the map.
				if (l instanceof KMLLayer) {
					l.setDefaultSpatialReference(((JMap) event.getSource()).getSpatialReference());
				}
			}
			// Layer 0 is already on the map (added in load), so only the rest of the list is added
			// here; invokeLater moves that change onto the Swing event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					((JMap) event.getSource()).getLayers().addAll(layers.subList(1, layers.size()));
				}
			});
		}
	}

	/**
	 * Layers built during the current load, in creation order. Index 0 becomes the first map layer
	 * and supplies the default spatial reference and full extent. The list is cleared at the start
	 * of each load.
	 */
	private LayerList layers = new LayerList();
	private WebMap webMap;
	private MapReadyListener mapReadyListener = new MapReadyListener();
	private URL itemUrl;
	private SpatialReference defaultSpatialReference;
	private Envelope fullExtent;
	private String hostUrl;

	/**
	 * Layer definitions keyed by layer id, taken from the most recently fetched item data;
	 * createFeatureServiceLayer resets this to null before each fetch.
	 */
	private HashMap<Integer, LayerDefinition> layerDefinitions;

	/**
	 * Used for item fetches and to choose the request scheme; if unset, load takes it from the web
	 * map's item.
	 */
	private Portal portal;

	private OnWebMapLoadListener loadListener = null;
	/**
	 * Key for Bing map layers. When it is null or blank, createBingMapsLayer fetches one from the
	 * layer's portal and stores it here for later layers.
	 */
	private String bingKey2=null;
	/**
	 * Created lazily by getIoHandler; finds and records credentials per service URL.
	 */
	private OAuthCredentialBuilder ioHandler;

	/**
	 * Some base layers such as BingMapsLayer require that you set a Bing key
	 * before opening the web map.
	 * 
	 * @return Returns the Bing key.
	 */
	public String getBingKey2() {
		return bingKey2;
	}

	/**
	 * Sets the Bing key used by this WebMap.
	 */
	public void setBingKey(String bingKey) {
		this.bingKey2 = bingKey;
	}

	LayerList getLayers3() {
		return (layers);
	}

	/**
	 * Returns null until load has set a web map.
	 */
	public UserCredentials getCredentials() {
		UserCredentials info = null;
		if (webMap != null)
			info = webMap.getCredentials();
		return info;
	}

	/**
	 * Returns an empty Envelope, not null, while no web map is set.
	 */
	public Envelope getInitExtent() {
		Envelope env = new Envelope();
		if (webMap != null)
			env = webMap.getInitExtent();
		return env;
	}

	public PortalItem getInfo() {
		PortalItem info = null;
		if (webMap != null)
			info = webMap.getInfo();
		return info;
	}

	/**
	 * Returns a new list, empty when there is no web map or it has no bookmarks; changing it does
	 * not change the web map.
	 */
	public List<Bookmark> getBookmarks() {
		List<Bookmark> list = new ArrayList<Bookmark>();
		if (webMap != null)
			if (webMap.getBookmarks() != null)
				list.addAll(webMap.getBookmarks());
		return list;
	}

	/**
	 * Returns a new list, empty while no web map is set.
	 */
	public List<WebMapQuery> getPredefinedQueries() {
		List<WebMapQuery> list = new ArrayList<WebMapQuery>();
		if (webMap != null)
			list.addAll(webMap.getPredefinedQueries());
		return list;
	}

	/**
	 * Returns an empty string while no web map is set.
	 */
	public String getVersion() {
		String version = "";
		if (webMap != null)
			version = webMap.getVersion();
		return version;
	}

	@Override
	/**
	 * Returns the string that describes the WebMap.
	 * @return The string that describes the WebMap.
	 */
	public String toString() {
		return "WebMap [" + "Host URL=" + hostUrl + ", ItemID URL=" + itemUrl + "]";
	}

	// ##############Utility for loader#################
	/**
	 * Creates the layer represented by the specified layer and adds it to the
	 * layer list.
	 * 
	 * @param layer
	 *            the layer to create.
	 * @return the layer created or null if the layer was not created.
	 * @throws Exception
	 *             if the layer could not be created
	 */
	private Layer createLayer(WebMapLayer layer) throws Exception {
		Layer geodLayer = null;
		switch (layer.getType()) {
		case ARCGIS: case ARCGIS_MAP_SERVICE: case ARCGIS_TILED_MAP_SERVICE: case ARCGIS_IMAGE_SERVICE: case ARCGIS_TILED_IMAGE_SERVICE: {
			geodLayer = createArcGISLayer(layer);
			break;
		}
		case WMS: {
			geodLayer = createWmsLayer(layer);
			break;
		}
		case WMTS: {
			geodLayer = createWmtsLayer(layer);
			break;
		}
		case BING_MAPS_AERIAL: {
			geodLayer = createBingMapsLayer(layer, BingMapsLayer.MapStyle.AERIAL);
			break;
		}
		case BING_MAPS_AERIAL_WITH_LABELS: {
			geodLayer = createBingMapsLayer(layer, BingMapsLayer.MapStyle.AERIAL_WITH_LABELS);
			break;
		}
		case BING_MAPS_ROAD: {
			geodLayer = createBingMapsLayer(layer, BingMapsLayer.MapStyle.ROAD);
			break;
		}
		case OPEN_STREET_MAP: {
			geodLayer = createOpenStreetMapLayer(layer);
			break;
		}
		case KML: {
			geodLayer = createKmlLayer(layer);
			break;
		}
		case CSV: {
			geodLayer = createCsvLayer(layer);
			break;
		}
		case FEATURE_COLLECTION: {
			geodLayer = createFeatureCollectionLayer(layer);
			break;
		}
		}
		// Set only once, and always from layers.get(0), which need not be the layer just created;
		// a factory that adds nothing leaves both fields unset.
		if (defaultSpatialReference == null && !layers.isEmpty()) {
			defaultSpatialReference = layers.get(0).getDefaultSpatialReference();
		}
		if (fullExtent == null && !layers.isEmpty()) {
			fullExtent = layers.get(0).getFullExtent();
		}
		// The external listener is told about every attempt, with the web map's credentials, even
		// when geodLayer is null.
		if (loadListener != null)
			loadListener.onWebMapLayerAdd(webMap, layer, geodLayer, getCredentials());
		return geodLayer;
	}

	/**
	 * Builds the CSV layer from the layer-definition override JSON plus the delimiter, URL and
	 * latitude/longitude field names. A constructor failure is printed, and null is returned
	 * without adding anything.
	 */
	private Layer createCsvLayer(WebMapLayer mapLayer) {
		String layerDefJson = mapLayer.getLayerDefinitionOverride();
		CSVLayer.CSVConfig config = new CSVLayer.CSVConfig();
		config.columnDelimiter = mapLayer.getColumnDelimiter();
		config.url = mapLayer.getUrl();
		config.latitudeField = mapLayer.getLatitudeFieldName();
		config.longitudeField = mapLayer.getLongitudeFieldName();
		CSVLayer layer = null;
		try {
			layer = new CSVLayer(layerDefJson, config);
			layers.add(layer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layer;
	}

	/**
	 * The spatial reference of this layer is filled in later by MapReadyListener.
	 */
	private Layer createKmlLayer(WebMapLayer mapLayer) {
		KMLLayer layer = new KMLLayer(mapLayer.getUrl());
		layers.add(layer);
		return layer;
	}

	/**
	 * Embedded feature collections go to createFeatureCollectionLayer. Otherwise the lower-cased
	 * URL picks the factory: ".../MapServer" gives a map service layer, ".../MapServer/3" and
	 * ".../FeatureServer/0" give feature layers, ".../services/x/7" gives a feature layer through
	 * the layer-id pattern, and ".../ImageServer" gives an image service layer. A URL that matches
	 * none of these, or an exception (which is printed), leaves the result null.
	 */
	private Layer createArcGISLayer(WebMapLayer mapLayer) {
		Layer layer = null;
		if (mapLayer.getFeatureCollection() != null) {
			layer = createFeatureCollectionLayer(mapLayer);
		} else
			try {
				getIoHandler().prepareLayer(portal, mapLayer);
				String url = mapLayer.getUrl();
				String u = url.toLowerCase();
				if (u.contains("mapserver")) {
					if (u.endsWith("mapserver"))
						layer = createMapServiceLayer(mapLayer, url);
					else
						layer = createFeatureServiceLayer(mapLayer, url);
				} else if (u.contains("featureserver")) {
					// feature service url
					layer = createFeatureServiceLayer(mapLayer, url);
				}

				else if (u.matches(".+/\\d+.*")) {
					// service url with a layer id, e.g. .../featureserver/0/
					layer = createFeatureServiceLayer(mapLayer, url);
				} else if (u.endsWith("imageserver")) {
					layer = createImageServiceLayer(mapLayer, url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return layer;
	}

	/**
	 * Builds the WMS service info from values stored on the web-map layer: version, map URL, an
	 * image format chosen by version, extent, spatial references and sub-layer name, title and
	 * legend URL. The layer then gets that info plus the list of visible layer names.
	 */
	private Layer createWmsLayer(WebMapLayer mapLayer) {
		WmsServiceInfo info = new WmsServiceInfo();
		info.setVersion(mapLayer.getWmsVersion());
		String mapUrl = mapLayer.getMapUrl();
		info.setMapUrl(mapUrl);

		String imageFormat = WmsFormatInfo.IMAGE_FORMAT_DEFAULT;
		// getWmsVersion must not be null here, since equals is called on it. Version 1.3.0 gets
		// its own format constant, and any other version keeps the default.
		if (mapLayer.getWmsVersion().equals("1.3.0")) {
			imageFormat = WmsFormatInfo.IMAGE_FORMAT_1_3_0;
		}

		WmsFormatInfo format = new WmsFormatInfo();
		format.setImageFormat(imageFormat);
		format.setExtent(mapLayer.getExtent());

		info.setFormatInfo(format);
		List<SpatialReference> srs = mapLayer.getSpatialRefs();
		if (srs != null && srs.size() > 0) {
			List<String> srStrs = new ArrayList<String>();

			for (SpatialReference sr : srs) {
				// For example, a reference with ID 3857 becomes "EPSG:3857".
				srStrs.add("EPSG:" + sr.getID());
			}

			info.setSpatialReferences(srStrs);
		}

		List<WebMapSubLayer> wmsubs = mapLayer.getLayers();
		if (wmsubs != null && wmsubs.size() > 0) {
			List<WmsSubLayerInfo> subLayers = new ArrayList<WmsSubLayerInfo>();
			for (WebMapSubLayer l : wmsubs) {
				WmsSubLayerInfo subinfo = new WmsSubLayerInfo();
				subinfo.setName(l.getName());
				subinfo.setTitle(l.getTitle());
				subinfo.setLegendUrl(l.getLegendURL());
				subLayers.add(subinfo);
			}
			info.setLayerInfos(subLayers);
		}
		// This fallback comes after info.setMapUrl, so the service info keeps the original,
		// possibly empty, map URL while the layer itself uses the layer URL.
		if (mapUrl == null || mapUrl.length() == 0) {
			mapUrl = mapLayer.getUrl();
		}
		Layer layer = new WmsDynamicMapServiceLayer(mapUrl, null, true,
				mapLayer.getWmsVisibleLayers() != null ? mapLayer.getWmsVisibleLayers().toArray(new String[0]) : null,
				null);
		layer.setServiceInfo(info);
		layers.add(layer);
		return layer;
	}

	/**
	 * Only the first layer info is used, with the tile info's spatial reference and the template
	 * URL. An empty layer-info list makes get(0) throw, and load reports that as a layer error.
	 */
	private Layer createWmtsLayer(WebMapLayer mapLayer) {
		WMTSServiceInfo info = new WMTSServiceInfo(mapLayer);

		WMTSLayer layer = new WMTSLayer(info.getLayerInfos().get(0),
				mapLayer.getTileInfo().getSpatialReference(), mapLayer.getWmtsTemplateUrl());
		layers.add(layer);
		return layer;
	}

	private Layer createBingMapsLayer(WebMapLayer aLayer, BingMapsLayer.MapStyle style) throws Exception {
		if (bingKey2 == null || bingKey2.trim().isEmpty()) {
			/*
			 * look up the key from the layer's portal
			 */
			String url = aLayer.getPortalUrl();

			if (url != null && !url.trim().isEmpty()) {
				/*
				 * strip the /sharing if necessary
				 */
				if (url.contains("/sharing")) {
					// Everything from the first "/sharing" onward is cut, so Portal receives the
					// portal root.
					url = url.substring(0, url.indexOf("/sharing"));
				}

				String portalUrlWithNoProtocol = null;
				if (url.startsWith("https://")) {
					portalUrlWithNoProtocol = url.substring(8);
				} else {
					portalUrlWithNoProtocol = url.substring(7);
				}
				String ownerPortalUrlWithNoProtocol = webMap.getInfo().getPortal().getUrl();
				if (ownerPortalUrlWithNoProtocol != null) {
					if (ownerPortalUrlWithNoProtocol.startsWith("https://")) {
						ownerPortalUrlWithNoProtocol = ownerPortalUrlWithNoProtocol.substring(8);
					} else {
						ownerPortalUrlWithNoProtocol = ownerPortalUrlWithNoProtocol.substring(7);
					}
				}
				/*
				 * Use the web map's credentials if the layer's portal is the
				 * portal of the web map
				 */
				UserCredentials credentials = null;
				if (portalUrlWithNoProtocol.equalsIgnoreCase(ownerPortalUrlWithNoProtocol)) {
					credentials = this.webMap.getCredentials();
				}

				Portal p = new Portal(url, credentials);
				// Stored in the field, so later Bing layers in this loader reuse the key without
				// another fetch.
				bingKey2 = p.fetchPortalInfo().getBingKey();
			}

			/*
			 * without a key the layer cannot be created
			 */
			if (bingKey2 == null || bingKey2.trim().equals("")) {
				throw new RuntimeException(
						"The WebMap contains a BingMapsLayer which requires a key. Please set the key using the WebMap API.");
			}
		}
		// This point is reached only with a non-blank key.
		BingMapsLayer layer = new BingMapsLayer(bingKey2, style);
		applyLayerProperties(layer, aLayer);
		layers.add(layer);
		return layer;
	}

	private Layer createOpenStreetMapLayer(WebMapLayer aLayer) {
		OpenStreetMapLayer layer = new OpenStreetMapLayer();
		applyLayerProperties(layer, aLayer);
		layers.add(layer);
		return layer;
	}

	/**
	 * Takes the layer definition from one of two sources. An override JSON on the layer supplies
	 * scales and drawing info, with no definition expression passed. Otherwise, when there is an
	 * item id, the item's data is fetched and its "layers" parsed, and the entry whose id matches
	 * the last URL segment is used; ".../FeatureServer/2" looks up id 2. With neither source, a
	 * plain layer is made. Capabilities, mode and common properties are applied only to a layer
	 * that was created.
	 */
	private Layer createFeatureServiceLayer(WebMapLayer mapLayer, String serviceUrl) {
		String itemID = mapLayer.getItemId();
		String def = mapLayer.getLayerDefinitionOverride();
		ArcGISFeatureLayer layer = null;
		try {
			UserCredentials usercreds = getIoHandler().findCredentials(mapLayer.getUrl());

			if (def != null && def.length() > 0)
				try {
					LayerDefinition ld = new LayerDefinition(JsonHelper.createParser(def));
					layer = new ArcGISFeatureLayer(serviceUrl, ld.getMinScale(), ld.getMaxScale(), ld.getDrawingInfo(),
							null, usercreds);
				} catch (IOException e) {
					e.printStackTrace();
				}
			else if (itemID != null && itemID.length() > 0) {
				JsonParser parser = null;
				try {
					// The URL is scheme + hostUrl + "/sharing/content/items/<id>/data", where
					// hostUrl is the portal URL without its scheme, set in load.
					parser = JsonRequestHandler.execute(
							portalScheme() + hostUrl + "/sharing/content/items/" + itemID + "/data", null,
							CredentialCache.getCredentials(serviceUrl, portal.getCredentials()));
					// Cleared so that definitions from an earlier item cannot answer this lookup.
					layerDefinitions = null;
					parseLayerDefinitions(parser);
					// split drops trailing empty segments, so ".../0/" still yields "0".
					// Integer.valueOf runs only when definitions were found; a non-numeric last
					// segment then throws into the catch below.
					String[] tokens = serviceUrl.split("/");
					// The last token is our feature service layerId to search
					// for.
					LayerDefinition ld = layerDefinitions != null && !layerDefinitions.isEmpty()
							? layerDefinitions.get(Integer.valueOf(tokens[tokens.length - 1])) : null;
					if (ld != null) {
						layer = new ArcGISFeatureLayer(serviceUrl, ld.getMinScale(), ld.getMaxScale(),
								ld.getDrawingInfo(), ld.getDefinitionExpression(), usercreds);
					} else {
						layer = new ArcGISFeatureLayer(serviceUrl, usercreds);
					}
				} catch (Exception e) {
					final String errorMsg = e.getMessage();
					// A missing portal item counts as having no definition and gives a plain
					// layer; any other error is printed and leaves the layer null.
					if (errorMsg != null && errorMsg.contains("Item '" + itemID.toString() + "' does not exist")) {
						layer = new ArcGISFeatureLayer(serviceUrl, usercreds);
					} else
						e.printStackTrace();
				} finally {
					// The parser is closed on every path once the request has returned one.
					if (parser != null) {
						try {
							parser.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				layer = new ArcGISFeatureLayer(serviceUrl, usercreds);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (layer != null) {
			layer.applyCapabilities(mapLayer.getCapabilitiesOverride());
			layer.setOperationMode(toQueryMode(mapLayer.getMode()));
			applyLayerProperties(layer, mapLayer);
			layers.add(layer);
		}
		return layer;
	}

	private String portalScheme() {
		String portalUrl = portal.getUrl();
		if (portalUrl != null && portalUrl.toLowerCase().startsWith("http://")) {
			return "http://";
		}
		return "https://";
	}

	/**
	 * Band ids and image format are applied only when the web map provides them; the format string
	 * is converted with IMAGE_FORMAT.fromString. Errors are printed and do not propagate.
	 */
	private Layer createImageServiceLayer(WebMapLayer mapLayer, String serviceUrl) {
		ArcGISImageServiceLayer layer = null;
		try {
			layer = new ArcGISImageServiceLayer(serviceUrl, getIoHandler().findCredentials(mapLayer.getUrl()));
			if (mapLayer.getBandIds() != null) {
				layer.setBandIds(mapLayer.getBandIds());
			}
			if (mapLayer.getFormat() != null) {
				layer.setImageFormat(ImageServiceParameters.IMAGE_FORMAT.fromString(mapLayer.getFormat()));
			}
			applyLayerProperties(layer, mapLayer);
			layers.add(layer);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layer;
	}

	/**
	 * Reads only when the parser is on the item data's START_OBJECT; otherwise layerDefinitions
	 * stays null. In the layers array, each entry that has a layerDefinition is stored under its
	 * "id", or under -1 when the entry has no id. If two entries share an id, the later one
	 * replaces the earlier.
	 */
	private void parseLayerDefinitions(JsonParser parser) {
		if (parser != null) {
			if (parser.getCurrentToken() == JsonToken.START_OBJECT)
				try {

					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String currentName = parser.getCurrentName();

						parser.nextToken();
						if ("layers".endsWith(currentName)) {
							int layerId = -1;
							LayerDefinition ld = null;

							layerDefinitions = new HashMap<Integer, LayerDefinition>();
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								// iterate over each layer element in "layers"
								// array.
								layerId = -1;
								// Reset for each entry so that an entry without an id or
								// definition cannot inherit the previous entry's values.
								ld = null;
								while (parser.nextToken() != JsonToken.END_OBJECT) {
									currentName = parser.getCurrentName();
									parser.nextToken();

									if ("id".equals(currentName))
										layerId = parser.getIntValue();
									else if ("layerDefinition".equals(currentName)) {
										// LayerDefinition leaves the parser on the definition's
										// END_OBJECT, so the inner loop continues with the entry's
										// next field.
										ld = new LayerDefinition(parser);
									} else
										parser.skipChildren();
								}
								if (ld != null) {
									layerDefinitions.put(new Integer(layerId), ld);
								}
							}
						} else
							parser.skipChildren(); // Ignored fields.
					}

				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * ON_DEMAND is the result for any mode the switch does not list; a null mode throws at the
	 * switch.
	 */
	private QueryMode toQueryMode(WebMapLayer.Mode mode) {
		QueryMode qMode = QueryMode.ON_DEMAND;
		switch (mode) {
		case ONDEMAND:
			qMode = QueryMode.ON_DEMAND;
			break;
		case SNAPSHOT:
			qMode = QueryMode.SNAPSHOT;
			break;
		case SELECTION:
			qMode = QueryMode.SELECTION_ONLY;
			break;
		}
		return qMode;
	}

	/**
	 * Create a map service layer
	 * 
	 * @param mapLayer
	 *            a layer info
	 * @param serviceUrl
	 *            the service URL
	 * @return the layer, or null if it could not be created
	 */
	protected Layer createMapServiceLayer(WebMapLayer mapLayer, String serviceUrl) {
		Layer layer = null;
		try {
			WebMapLoader.LoadResult<MapServiceInfo> serviceInfoResult;

			serviceInfoResult = loadServiceInfo(new MapServiceInfoTask(serviceUrl, null), mapLayer);
			MapServiceInfo mapServiceInfo = serviceInfoResult.value;
			UserCredentials pp = getIoHandler().findCredentials(mapLayer.getUrl());

			if (pp == null) {
				pp = serviceInfoResult.credentials;
			}
			// Tile info on the service selects a tiled layer; otherwise a dynamic layer gets
			// sub-layer definition expressions and visible ids.
			if (mapServiceInfo != null && mapServiceInfo.getTileInfo() != null) {
				ArcGISTiledMapServiceLayer l = new ArcGISTiledMapServiceLayer(serviceUrl, pp);
				applyLayerProperties(l, mapLayer);
				layers.add(l);
				layer = l;
			} else {
				ArcGISDynamicMapServiceLayer l = new ArcGISDynamicMapServiceLayer(serviceUrl, pp);
				applyLayerProperties(l, mapLayer);
				applyLayerDefinitions(l, mapLayer);
				int[] visibleLayers = mapLayer.getVisibleLayers();
				// Visible ids are set only when the web map lists at least one; for example [0, 2,
				// 2] becomes the set {0, 2}.
				if (visibleLayers != null && visibleLayers.length > 0) {
					Set<Integer> layerids = new HashSet<Integer>();
					for (int id : visibleLayers) {
						layerids.add(new Integer(id));
					}
					l.setVisibleLayerIds(layerids);
				}
				layers.add(l);
				layer = l;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layer;
	}

	/**
	 * Builds a map from sub-layer id to the definition expression in each sub-layer's
	 * layerDefinition JSON. Sub-layers without JSON are left out, a definition without an
	 * expression maps its id to null, and the map is set on the layer even when it is empty.
	 */
	private void applyLayerDefinitions(ArcGISDynamicMapServiceLayer l, WebMapLayer info) {
		HashMap<Integer, String> definitionMap = new HashMap<Integer, String>();
		List<WebMapSubLayer> subLayers = info.getLayers();
		if (subLayers != null) {
			for (WebMapSubLayer subLayer : subLayers) {
				String lstr = subLayer.getLayerDefinition();
				if (lstr != null && !lstr.isEmpty()) {
					try {
						LayerDefinition layerdef = new LayerDefinition(JsonHelper.createParser(lstr));
						definitionMap.put(new Integer(subLayer.getLayerId()), layerdef.getDefinitionExpression());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		l.setLayerDefinitions(definitionMap);
	}

	/**
	 * Copies opacity, visibility, title and web-map references; a null layer is ignored.
	 */
	private void applyLayerProperties(Layer aLayer, WebMapLayer aLayerInfo) {
		if (aLayer != null) {
			aLayer.setOpacity(aLayerInfo.getOpacity());
			aLayer.setVisible(aLayerInfo.isVisible());
			aLayer.setName(aLayerInfo.getTitle());
			aLayer.setWebMapReferences(this, aLayerInfo);

			/*
			 * Restore the min and max scale from the web map info unless the
			 * user programmatically set these values on the layer (see
			 * getUserMinScale/getUserMaxScale). If so, we leave them.
			 */
			if (Double.isNaN(aLayer.getUserMinScale())) {
				aLayer.setUserMinScale(aLayerInfo.getMinScale());
			}
			if (Double.isNaN(aLayer.getUserMaxScale())) {
				aLayer.setUserMaxScale(aLayerInfo.getMaxScale());
			}

			// A layer-level popup goes under key 0 and the sub-layer popups are then ignored.
			// Otherwise sub-layer popups are numbered in order of discovery: sub-layers A (popup),
			// B (none), C (popup) give 0→A and 1→C.
			Map<Integer, ArcGISPopupInfo> map = new HashMap<Integer, ArcGISPopupInfo>();
			WebMapPopupInfo info = aLayerInfo.getWebMapPopupInfo();
			if (info != null) {
				ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(info);
				map.put(0, popupInfo);
			} else {
				List<WebMapSubLayer> subs = aLayerInfo.getLayers();
				if (subs != null) {
					int index = 0;
					for (WebMapSubLayer sub : subs) {
						info = sub.getWebMapPopupInfo();
						if (info != null) {
							ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(info);
							map.put(index++, popupInfo);// key is the order of
														// the popups found,
														// not the actual
														// layerId
						}
					}
				}
			}
			aLayer.setPopupInfos(map);
		}
	}

	/**
	 * Wraps each sub-layer of a feature collection in its own feature layer inside a GroupLayer
	 * named after the web-map layer. The collection comes from the portal item's data when an item
	 * id is set, and otherwise from the layer itself. The group is returned even when no
	 * collection could be read, but it is added to the list only when a collection was read.
	 */
	private Layer createFeatureCollectionLayer(WebMapLayer aLayer) {
		GroupLayer groupLayer = new GroupLayer();
		groupLayer.setName(aLayer.getTitle());

		FeatureCollection collection = null;
		JsonParser parser = null;
		if (aLayer.getItemId() != null && aLayer.getItemId().length() > 0) {
			PortalItem item = null;
			try {
				item = PortalItem.fetchItem(portal, aLayer.getItemId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (item != null) {
				try {
					parser = item.fetchData();
					// Moves to the first token before FeatureCollection.fromJson reads.
					parser.nextToken();
					collection = FeatureCollection.fromJson(parser);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (parser != null) {
						try {
							parser.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			collection = aLayer.getFeatureCollection();
		}
		if (collection != null) {
			// This local list shadows the field, which is why the group is added through
			// this.layers below.
			List<WebMapSubLayer> layers = collection.getLayers();
			for (WebMapSubLayer subLayer : layers) {
				ArcGISFeatureLayer ayer = null;
				try {
					ayer = new ArcGISFeatureLayer(subLayer.getLayerDefinition(), subLayer.getFeatureSet());
				} catch (Exception e) {
					e.printStackTrace();
				}
				WebMapPopupInfo info = subLayer.getWebMapPopupInfo();
				// A sub-layer whose feature layer could not be built is left out of the group.
				if (ayer != null) {
					if (info != null) {
						Map<Integer, ArcGISPopupInfo> map = new HashMap<Integer, ArcGISPopupInfo>();
						ArcGISPopupInfo popupInfo = new ArcGISPopupInfo(info);
						map.put(0, popupInfo);
						ayer.setPopupInfos(map);
					}
					// Each feature layer is initialised asynchronously before it joins the group.
					ayer.initializeAsync();
					groupLayer.add(ayer);
				}
			}
			this.layers.add(groupLayer);
		}
		return groupLayer;
	}

	/**
	 * Unregisters the ready listener first, then treats the item's extent as wkid 4326 (WGS 84
	 * geographic) and projects it into the map's spatial reference.
	 */
	private void syncExtent(JMap map) {
		map.removeMapEventListener(mapReadyListener);
		Envelope env = (Envelope) GeometryEngine.project(webMap.getInfo().getExtent(), SpatialReference.create(4326),
				map.getSpatialReference());
		map.setExtent(env);
	}

	/**
	 * Returns at once; the work runs on TaskExecutors.BACKGROUND. A map that already has layers
	 * causes a RuntimeException inside the background task, not in the caller of load.
	 */
	void load(final JMap map, WebMap aWebMap) {

		this.webMap = aWebMap;
		// Create a runnable for loading the web map
		TaskExecutors.BACKGROUND.submit(new Runnable() {
			public void run() {
				// Drops layers from any earlier load before this one starts.
				layers.clear();
				LayerList mapLayers = map.getLayers();
				if (mapLayers.isEmpty()) {
					// map has no layers
					// start the loading process
					if (portal == null)
						portal = webMap.getInfo().getPortal();
					hostUrl = portal.getUrl().substring(portal.getUrl().indexOf("//") + 2);
					List<WebMapLayer> deferred = new ArrayList<WebMapLayer>();

					/*
					 * First baselayers
					 */
					MapLoadAction action = null;
					if (webMap.getBaseMap() != null) {
						for (WebMapLayer webMapLayer : webMap.getBaseMap().getBaseMapLayers()) {
							// Reference base layers are held back so that they follow the
							// operational layers in the list.
							if (webMapLayer.isReference())
								deferred.add(webMapLayer);
							else {
								Layer layer = null;
								try {
									layer = createLayer(webMapLayer);
								} catch (Exception e) {
									// Without a listener, a failing layer is skipped silently.
									// With one, only CANCEL_OPEN stops the loop; any other answer
									// moves on to the next layer.
									if (loadListener != null) {
										action = loadListener.onWebMapLoadError(webMap, webMapLayer, layer, e,
												getCredentials());
										// only cancellation is respected here
										if (action.getAction() == MapLoadAction.Action.CANCEL_OPEN)
											break;
									}
								}
							}
						}
					}
					// action keeps the listener's latest answer, so each later phase runs only
					// when no earlier failure answered CANCEL_OPEN.
					if (action == null || action.getAction() != MapLoadAction.Action.CANCEL_OPEN) {
						/*
						 * Then operational layers
						 */
						List<WebMapLayer> lays = webMap.getOperationalLayers();
						if (lays != null)
							for (WebMapLayer webMapLayer : lays) {
								Layer layer = null;
								try {
									layer = createLayer(webMapLayer);
								} catch (Exception e) {
									if (loadListener != null) {
										action = loadListener.onWebMapLoadError(webMap, webMapLayer, layer, e,
												getCredentials());
										// only cancellation is respected here
										if (action.getAction() == MapLoadAction.Action.CANCEL_OPEN)
											break;
									}
								}
							}
					}
					if (action == null || action.getAction() != MapLoadAction.Action.CANCEL_OPEN) {
						/*
						 * Reference layers
						 */
						for (WebMapLayer webMapLayer : deferred) {
							Layer layer = null;
							try {
								layer = createLayer(webMapLayer);
							} catch (Exception e) {
								if (loadListener != null) {
									action = loadListener.onWebMapLoadError(webMap, webMapLayer, layer, e,
											getCredentials());
									// only cancellation is respected here
									if (action.getAction() == MapLoadAction.Action.CANCEL_OPEN)
										break;
								}
							}
						}
					}
					// Only layer 0 is added here; the rest follow in MapReadyListener. If no layer
					// was created, layers.get(0) throws inside the background task.
					if (action == null || action.getAction() != MapLoadAction.Action.CANCEL_OPEN) {
						mapLayers.add(layers.get(0));
						map.addMapEventListener(mapReadyListener);
					}
				} else {
					throw new RuntimeException("Cannot intialize a map that already contains layers.");
				}
			}
		});
	}

	/**
	 * Each call uses a fresh WebMapLoadCallback, so that callback's one-time checks start over for
	 * every service.
	 */
	@Override
	public <T> WebMapLoader.LoadResult<T> loadServiceInfo(AbstractServiceTask<T> task, WebMapLayer wmlayer)
			throws Exception {
		WebMapLoader<T> loader;
		loader = new WebMapLoader<T>(task, webMap, wmlayer, new WebMapLoadCallback());
		return (loader.loadResult());
	}

	/**
	 * Answers authentication failures while a service info loads, trying each source at most once
	 * per callback. First come credentials the builder already knows for the URL. Next come the
	 * web map's credentials, when the service is on the portal's server. Last, for non-federated
	 * services, come cached credentials or the external listener. Returning null gives no answer.
	 */
	class WebMapLoadCallback implements OnWebMapLoadListener {
		/**
		 * These flags make sure each credential source is tried only once; lastCredentials
		 * remembers what was handed out last, so the same cache entry is not offered again.
		 */
		boolean initialLookupDone = false;
		boolean portalCredentialsChecked = false;
		boolean federationChecked = false;
		boolean federated = false;
		UserCredentials lastCredentials = null;

		@Override
		public MapLoadAction<UserCredentials> onWebMapLoadError(WebMap wm, final WebMapLayer wmlayer, Layer layer,
				Throwable error, UserCredentials currentCredentials) {
			OAuthCredentialBuilder h = getIoHandler();
			String serviceUrl = wmlayer.getUrl();

			/**
			 * Look up known credentials for the service once, without asking
			 * the user.
			 **/
			if (!initialLookupDone) {
				initialLookupDone = true;
				UserCredentials credentials = null;
				try {
					credentials = h.findCredentials(serviceUrl);
				} catch (InterruptedException e) {
					new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER, null);
				} catch (ExecutionException e) {
					new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER, null);
				} catch (Exception e) {
					new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER, null);
				}
				// Found credentials trigger a retry; otherwise the next source is tried.
				if (credentials != null) {
					/**
					 * Retry with the credentials found, without interacting
					 * with the user
					 **/
					return new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER,
							credentials);
				}
			}

			PortalItem wmItem = webMap.getInfo();
			Portal portal = wmItem.getPortal();
			if (webMap != null && wmItem != null && portal != null) {
				// The web map's own credentials are offered only when isSameServer matches the
				// portal and the service.
				if (OAuthCredentialBuilder.isSameServer(wm.getInfo().getPortal().getUrl(), serviceUrl)) {
					if (!portalCredentialsChecked) {
						portalCredentialsChecked = true;
						UserCredentials credentials = wm.getCredentials();
						if (credentials != null) {
							return new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER,
									credentials);
						}
					}
				}
			}
			MapLoadAction<UserCredentials> mapLoadAction = null;

			// Federation is decided once; a federated service never reaches the listener and gets
			// null.
			if (!federationChecked) {
				federationChecked = true;
				if (webMap != null && wmItem != null && portal != null) {
					if (wmlayer.isFederated(portal.getUrl())) {
						federated = true;
					}
				}
			}

			/**
			 * This part asks the user of the API for credentials
			 **/
			if (loadListener != null && !federated) {
				String url = serviceUrl;
				StringBuilder trunc = new StringBuilder();

				// Truncate the url after the service type
				int ix = -1;
				// For example, ".../services/Roads/MapServer/2/query" becomes
				// ".../services/Roads/MapServer", so all layers of one service share a cache key.
				// The match is case-sensitive and must not be at index 0; when nothing matches,
				// the full URL is the key.
				if ((ix = url.indexOf("MapServer")) > 0) {
					url = trunc.append(url.substring(0, ix)).append("MapServer").toString();
				} else if ((ix = url.indexOf("FeatureServer")) > 0) {
					url = trunc.append(url.substring(0, ix)).append("FeatureServer").toString();
				} else if ((ix = url.indexOf("ImageServer")) > 0) {
					url = trunc.append(url.substring(0, ix)).append("ImageServer").toString();
				}

				if (url != null) {
					UserCredentials credentials = null;
					// The cache stays locked across the check, the listener call and the store, so
					// another load failing on the same service waits and then picks up the stored
					// credentials instead of asking again.
					synchronized (CredentialCache.CACHE) {
						credentials = CredentialCache.CACHE.get(url);
						// The very object handed out last counts as already tried, so the listener
						// is asked instead of repeating it.
						if (credentials == null || credentials == lastCredentials) {
							/**
							 * No new cached credentials for this service, so
							 * ask the listener
							 **/
							mapLoadAction = loadListener.onWebMapLoadError(wm, wmlayer, layer, error, currentCredentials);
							if (mapLoadAction != null
									&& mapLoadAction.getAction() == MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER) {
								// Only a CONTINUE_OPEN_WITH_THE_PARAMETER answer is cached; any
								// other answer is returned as it is.
								lastCredentials = mapLoadAction.getParameter();
								CredentialCache.CACHE.put(url, mapLoadAction.getParameter());
							}
						} else {
							lastCredentials = credentials;
							return new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER,
									credentials);
						}
					}
				}
				return mapLoadAction;
			}
			return null;
		}

		@Override
		public void onWebMapLayerAdd(WebMap wm, WebMapLayer wmlayer, Layer layer, UserCredentials currentCredentials) {
			// Records the reported credentials for the layer URL unless the builder already holds
			// some, so the first ones recorded are kept.
			OAuthCredentialBuilder h = getIoHandler();
			if (!h.hasCredentials(wmlayer.getUrl())) {
				h.putCredentials(wmlayer.getUrl(), currentCredentials);
			}
		}
	}

	/**
	 * Returns the current IOHandler.
	 * 
	 * @return OAuthCredentialBuilder a class used by authentication
	 **/
	public OAuthCredentialBuilder getIoHandler() {
		// Created on first use; the same instance is returned afterwards.
		if (ioHandler == null)
			ioHandler = new OAuthCredentialBuilder();
		return (ioHandler);
	}

	void notifyLayerAdded(WebMapLayer webMapLayer, Layer layer, UserCredentials credentials) {
		// Forwards to the external listener only when one is set.
		if (loadListener != null)
			loadListener.onWebMapLayerAdd(webMap, webMapLayer, layer, credentials);
	}

	void setLoadListener(OnWebMapLoadListener aListener) {
		// Must be set before load for layer errors and additions during that load to reach it.
		loadListener = aListener;
	}
}
