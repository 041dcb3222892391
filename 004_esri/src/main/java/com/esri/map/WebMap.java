package com.esri.map;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.catalog.CatalogException;
import com.esri.core.internal.io.handler.CredentialCache;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.OAuthCredentialBuilder;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.wms.info.WmsFormatInfo;
import com.esri.core.internal.tasks.wms.info.WmsSubLayerInfo;
import com.esri.core.internal.tasks.wms.info.WmsServiceInfo;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Bookmark;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.WebMapQuery;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.portal.WebMapSubLayer;

import java.io.IOException;
import java.net.MalformedURLException;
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

/**
 * A utility class for loading a webmap into a Java Map instance.
 * The class can be instantiated in three different ways according to the
 * available information:
 * 
 * <ul>
 * <li>From a url including an itemID and included in the constructor</li>
 * <li>From a string representation of an itemID</li>
 * <li>From a {@link Portal} and {@link PortalItem} instances</li>
 * </ul>
 */
@Deprecated
public class WebMap implements WebMapLayerLoader{

	// True if the map is initialized.
	private boolean initialized = false;

	// List of layers.
	private LayerList layers = new LayerList();

	// webmap, store the web map json and info extracted from portalItem.
	private com.esri.core.portal.WebMap portalMap;

	private MapReadyListener mapListener = new MapReadyListener();
	private URL itemUrl;
	private SpatialReference spatialReference;
	private Envelope fullExtent;
	private String host;
	private HashMap<Integer, LayerDefinition> layerDefinitions;
	private String itemId;
	private Portal portal;
	private final OnWebMapLoadListener loadListener;
	private String bingKey;

	private OAuthCredentialBuilder identityManager;

	class LayerDefinition
	{

		private int id;
		private String definitionExpression;
		/**
		 * Scales stay NaN when the JSON omits them. NaN is what applyLayerSettings treats as "not
		 * set".
		 */
		private double minScale = Double.NaN;
		private double maxScale = Double.NaN;
		private DrawingInfo drawingInfo;

		public LayerDefinition(JsonParser parser)
		{
			try
			{
				if(JsonHelper.isObjectStart(parser))
				{
					while(parser.nextToken()!=JsonToken.END_OBJECT){
						String key=parser.getCurrentName();
						parser.nextToken();

						if("id".equals(key)){
							id=parser.getIntValue();
						}
						else if("definitionExpression".equals(key)){
							definitionExpression = parser.getText();
						}
						else if("minScale".equals(key)){
							minScale = parser.getDoubleValue();
						}
						else if("maxScale".equals(key)){
							maxScale = parser.getDoubleValue();
						}
						else if("drawingInfo".equals(key)){
							drawingInfo= DrawingInfo.fromJson(parser);
						}
						else{
							// Unknown keys are skipped together with any nested objects, so the
							// loop stays on this object's keys.
							parser.skipChildren();
						}
					}
				}
			}
			catch(JsonParseException e)
			{
				// A parse error is only printed, and fields read before the error keep their
				// values.
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}


		/**
		 * @return the id
		 */
		public int getId()
		{
			return id;
		}


		/**
		 * @return the definitionExpression
		 */
		public String getDefinitionExpression()
		{
			return definitionExpression;
		}


		/**
		 * @return the minScale
		 */
		public double getMinScale()
		{
			return minScale;
		}


		/**
		 * @return the maxScale
		 */
		public double getMaxScale()
		{
			return maxScale;
		}


		/**
		 * @return the drawingInfo
		 */
		public DrawingInfo getDrawingInfo()
		{
			return drawingInfo;
		}

	}

	/*
	 * Event for map ready to add initialized map layers to the map in the UI
	 * thread.
	 */
	private class MapReadyListener extends MapEventListenerAdapter{
		@Override
		public void mapReady(final MapEvent event) {
			applyInitExtent((JMap) event.getSource());
			for (final Layer layer : layers) {
				if (layer instanceof KMLLayer)
				{
					// KML layers get the map's spatial reference as their default. This happens
					// before they are added in the UI thread.
					layer.setDefaultSpatialReference(((JMap) event.getSource())
							.getSpatialReference());
				}
			}
			// We navigate on the map, we need to add layers in the UI thread.
			// First layer have been added during init.
			SwingUtilities.invokeLater(new Runnable() {
				// Only layers from index 1 onward are added here, because layers.get(0) went
				// straight into the map during loading. Moving that add elsewhere would duplicate
				// or drop the first layer.
				public void run() {
					((JMap) event.getSource()).getLayers().addAll(
							layers.subList(1, layers.size()));
				}
			});
		}

	}

	/**
	 * Constructor using {@link PortalItem}.
	 * 
	 * @param portalItem PortalItem representing the webmap.
	 */
	public WebMap(PortalItem portalItem) {
		this(portalItem, null);
	}

	/**
	 * 
	 * Constructor using {@link Portal} and itemID.
	 * 
	 * @param itemId ID of the webmap item.
	 * @param portal Portal where to find the webmap.
	 */
	public WebMap(String itemId, Portal portal)
	{
		this(itemId, portal, null);
	}


	/**
	 * 
	 * Constructor using a webmap itemId's url.
	 * 
	 * @param itemUrl the webmap itemId's url.
	 */
	public WebMap(URL itemUrl) {
		this(itemUrl, null);
	}

	/**
	 * Constructor using only an ID.
	 * 
	 * @param itemId ID of the webmap item.
	 * @throws MalformedURLException
	 * 
	 */
	public WebMap(String itemId) throws MalformedURLException {
		this(new URL("https://www.arcgis.com/home/item.html?id=" + itemId), null);
	}


	/**
	 * Constructor using {@link PortalItem}, adding OnWebMapLoadListener.
	 * 
	 * @param portalItem PortalItem representing the webmap.
	 * @param loadListener listener for on demand layer loading.
	 */
	public WebMap(final PortalItem portalItem, final OnWebMapLoadListener loadListener) {
		if (portalItem != null) {
			itemId = portalItem.getItemId();
			portal = portalItem.getPortal();
			host = portal.getUrl().substring(portal.getUrl().indexOf("//") + 2);
		}
		this.loadListener = loadListener;
	}

	/**
	 * Constructor using {@link Portal} and itemID adding OnWebMapLoadListener.
	 * 
	 * @param itemId ID of the webmap item.
	 * @param portal Portal where to find the webmap.
	 * @param loadListener listener for on demand layer loading.
	 */
	public WebMap(String itemId, final Portal portal, OnWebMapLoadListener loadListener)
	{
		this.itemId = itemId;
		this.portal = portal;
		this.host=this.portal.getUrl().substring(this.portal.getUrl().indexOf("//") + 2);
		this.loadListener = loadListener;
		try	{
			this.itemUrl=new URL(this.portal.findSharingUrl()+"/content/items/"+itemId);
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Constructor using an itemID's url, adding OnWebMapLoadListener.
	 * @param itemUrl the webmap itemId's url.
	 * @param loadListener listener for on demand layer loading.
	 */
	public WebMap(URL itemUrl, OnWebMapLoadListener loadListener) {
		this.itemUrl = itemUrl;
		host = itemUrl.getHost();
		int port = itemUrl.getPort();
		if (port > -1)
			host += ":" + port;
		portal = new Portal(itemUrl.getProtocol() + "://" + host, null);
		this.loadListener = loadListener;
	}


	/**
	 * Constructor using only an ID.
	 * 
	 * @param itemId ID of the webmap item.
	 * @param listener listener for on demand layer loading.
	 * @throws MalformedURLException
	 * 
	 */
	public WebMap(String itemId, OnWebMapLoadListener listener) throws MalformedURLException
	{
		// The item id is stored as well, so loadItemMap takes the portal path and does not parse
		// it back out of the query.
		this(new URL("https://www.arcgis.com/home/item.html?id=" + itemId), listener);
		this.itemId=itemId;
	}


	/**
	 * Get the bing key needed for BingMapsLayer.
	 * 
	 * @return the key.
	 */
	public String getBingKey() {
		return bingKey;
	}

	/**
	 * Set the bing key needed for BingMapsLayer.
	 * 
	 * @param key the key.
	 */
	public void setBingKey(final String key) {
		this.bingKey = key;
	}


	/**
	 * Initialize the given map with the layers from the webmap.
	 * 
	 * @param jMap the map to initialize.
	 * @throws Exception 
	 */
	public void initializeMap(final JMap jMap) throws Exception  {
		loadItemMap(jMap);
	}

	/**
	 * Initialize the given map with the layers from the webmap with user credentials.
	 * 
	 * @param jMap the map to initialize.
	 * @param uname the user name.
	 * @param pwd the password.
	 * @throws Exception 
	 */
	public void initializeMap(final JMap jMap, final String uname, final String pwd) throws Exception  {
		// A null map or an already initialized web map is ignored without any error.
		if (!initialized) {
			if(jMap != null) {
				loadMapWithCredentials(jMap, uname, pwd);
			}
		}
	}


	/**
	 * This call will not block the UI thread. Load layers in jMap async with the
	 * webmap.
	 *
	 * @param jMap the map to load
	 */
	public void initializeMapAsync(final JMap jMap)  {
		// Load async in a dedicated thread to not block UI.
		TaskExecutors.executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					initializeMap(jMap);
				} catch (CatalogException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * This call will not block the UI thread. Load layers in jMap async with the
	 * webmap with user credentials.
	 *
	 * @param jMap jMap the map to load
	 * @param uname the user name
	 * @param pwd the password
	 */
	public void initializeMapAsync(final JMap jMap, final String uname, final String pwd) {
		// Load async in a dedicated thread to not block UI.
		TaskExecutors.executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					initializeMap(jMap, uname, pwd);
				} catch (CatalogException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Internal method to expose the list of returned layers.
	 * 
	 * @return a LayerList containing loaded layers.
	 */
	LayerList getLayers2()
	{
		return layers;
	}

	/**
	 * Return the user credentials set when loading an initializing the object.
	 * 
	 * @return current credentials, or null.
	 */
	public UserCredentials getCredentials()
	{
		UserCredentials creds = null;
		if(portalMap!=null){
			creds=portalMap.getCredentials();
		}
		return creds;
	}


	/**
	 * Return the webmap initialization extent.
	 * 
	 * @return the init extent.
	 */
	public Envelope getInitExtent() {
		// Before a web map is loaded, this returns an empty envelope rather than null.
		Envelope res = new Envelope();
		if (portalMap != null) {
			res = portalMap.getInitExtent();
		}
		return res;
	}

	/**
	 * Return the webmap portal item.
	 * 
	 * @return the webmap portal item.
	 */
	public PortalItem getInfo() {
		PortalItem res = null;
		if (portalMap != null) {
			res = portalMap.getInfo();
		}
		return res;
	}

	/**
	 * Return the bookmarks of the webmap.
	 * 
	 * @return the bookmarks of the webmap.
	 */
	public List<Bookmark> getBookmarks() {
		List<Bookmark> res = new ArrayList<Bookmark>();
		if (portalMap != null && portalMap.getBookmarks() != null) {
			res.addAll(portalMap.getBookmarks());
		}
		return res;
	}

	/**
	 * Return the predifined queries of the webmap.
	 * 
	 * @return the predifined queries of the webmap.
	 */
	public List<WebMapQuery> getPredifinedQueries() {
		List<WebMapQuery> res = new ArrayList<WebMapQuery>();
		if (portalMap != null) {
			res.addAll(portalMap.getPredefinedQueries());
		}
		return res;
	}

	/**
	 * Return the webmap version.
	 * 
	 * @return the webmap version.
	 */
	public String getVersion() {
		// Before a web map is loaded, this returns an empty string.
		String res = "";
		if (portalMap != null) {
			res = portalMap.getVersion();
		}
		return res;
	}


	/**
	 * Returns the host URL.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "WebMap [Host URL=" + host + ", ItemID URL=" + itemUrl + "]";
	}


	/**
	 * Internal method for loading the webmap with credentials.
	 * 
	 * @param jMap
	 * @param uname a String containing the user name.
	 * @param pwd a String containing the pass word.
	 * @throws Exception 
	 */
	void loadMapWithCredentials(final JMap jMap, String uname, String pwd) throws Exception {
		if (!initialized) {
			if (portal != null) {
				// The given user name and password are used only when the portal has no
				// credentials yet. The portal is then replaced by one carrying them.
				UserCredentials credentials = portal.getCredentials();
				if (credentials == null) {
					credentials = new UserCredentials();
					credentials.setUserAccount(uname, pwd);
					portal = new Portal(portal.getUrl(), credentials);
				}
				loadItemMap(jMap);
			} else if (itemUrl != null) {
				CallbackListener wml = new CallbackListener() {
					private boolean failed = false;
					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						failed = true;
					}
					public void loadWebMap(com.esri.core.portal.WebMap wMap) {
						if (!failed) {
							loadWebMapLayers(jMap, wMap);
						}
					}
					@Override
					public void onCallback(Object level) {
						loadWebMap((com.esri.core.portal.WebMap) level);
					}
				};
				com.esri.core.portal.WebMap.newInstance(itemUrl, uname, pwd, wml);
			}
		}
	}

	/**
	 * Internal method for loading the webmap asynchronously.
	 * 
	 * @param jMap the map to load
	 * @throws Exception 
	 */
	void loadItemMap(final JMap jMap) throws Exception {
		if (!initialized) {
			if (itemId == null && itemUrl != null) {
				String query = itemUrl.getQuery();
				if (query != null) {
					// This works only when the query is just "id=..."; for example, "id=abc" gives
					// "abc". Any other parameters would stay in the id.
					itemId = query.replace("id=", "");
				}
			}
			if (itemId != null && portal != null) {
				com.esri.core.portal.WebMap wMap;
				OAuthCredentialBuilder idm = getIdentityManager();
				// The portal's credentials are registered before loading so that layer loads from
				// the same portal can find them.
				if (!idm.hasCredentials(portal.getUrl())) {
					idm.putCredentials(portal.getUrl(), portal.getCredentials());
				}
				wMap = com.esri.core.portal.WebMap.newInstance(itemId, portal);
				loadWebMapLayers(jMap, wMap);
			} else if (itemUrl != null) {
				CallbackListener wml = new CallbackListener() {
					private boolean failed = false;
					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						failed = true;
					}
					public void loadWebMap(com.esri.core.portal.WebMap wMap) {
						if (!failed) {
							loadWebMapLayers(jMap, wMap);
						}
					}
					@Override
					public void onCallback(Object level) {
						loadWebMap((com.esri.core.portal.WebMap) level);
					}
				};
				com.esri.core.portal.WebMap.newInstance(itemUrl, null, null, wml);
			}
		}
	}

	private void addLayerByType(final WebMapLayer layer) {
		switch (layer.getType()) {
		case ARCGIS_MAP_SERVICE:
		case ARCGIS_TILED_MAP_SERVICE:
		case ARCGIS_IMAGE_SERVICE:
		case ARCGIS_TILED_IMAGE_SERVICE:
		case ARCGIS:
			addArcGISLayer(layer);
			break;
		case WMS:
			addWmsLayer(layer);
			break;
		case BING_MAPS_AERIAL:
			addBingMapsLayer(layer, BingMapsLayer.MapStyle.AERIAL);
			break;
		case BING_MAPS_AERIAL_WITH_LABELS:
			addBingMapsLayer(layer, BingMapsLayer.MapStyle.AERIAL_WITH_LABELS);
			break;
		case BING_MAPS_ROAD:
			addBingMapsLayer(layer, BingMapsLayer.MapStyle.ROAD);
			break;
		case OPEN_STREET_MAP:
			addOpenStreetMapLayer(layer);
			break;
		case KML:
			addKmlLayer(layer);
			break;
		case CSV:
			addCsvLayer(layer);
			break;
		default:
			// Do nothing.
			break;
		}

		// The web map's spatial reference and full extent come from the first layer that was
		// successfully created, and they are set only once.
		if (spatialReference == null && !layers.isEmpty()) {
			spatialReference = layers.get(0).getDefaultSpatialReference();
		}

		if (fullExtent == null && !layers.isEmpty()) {
			fullExtent = layers.get(0).getFullExtent();
		}
	}

	private void addCsvLayer(final WebMapLayer layer) {
		// Get the layer definition firstly
		String def = layer.getLayerDefinitionOverride();
		// Then we create the configuration.
		CSVLayer.CSVConfig csvConfig = new CSVLayer.CSVConfig();
		csvConfig.columnDelimiter = layer.getColumnDelimiter();
		csvConfig.url = layer.getUrl();

		csvConfig.latitudeField = layer.getLatitudeFieldName();
		csvConfig.longitudeField = layer.getLongitudeFieldName();

		// Now we create the layer
		CSVLayer csvLayer;
		try {
			csvLayer = new CSVLayer(def, csvConfig);
			layers.add(csvLayer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addKmlLayer(final WebMapLayer layer) {
		KMLLayer kmlLayer = new KMLLayer(layer.getUrl());
		layers.add(kmlLayer);
	}

	private void addArcGISLayer(final WebMapLayer layer) {
		if (layer.getFeatureCollection() != null) {
			addFeatureCollectionLayers(layer);
		} else {
			try {
				getIdentityManager().prepareLayer(portal, layer);
				String url = layer.getUrl();
				String urlLower = url.toLowerCase();
				// The checks ignore case, but the original URL is passed on. A URL ending in
				// "mapserver" is a map service, and ".../MapServer/3" is treated as a feature
				// layer. A URL whose type is not recognised adds no layer.
				if (urlLower.contains("mapserver")) {
					// Checking if it's a mapServer and not a MapLayer.
					if (urlLower.endsWith("mapserver")) {
						handleMapServerLayer(layer, url);
					} else {
						addFeatureLayer(layer, url);
					}
				} else if (urlLower.contains("featureserver") || urlLower.matches(".+/\\d+.*")) {
					addFeatureLayer(layer, url);
				} else if (urlLower.endsWith("imageserver")) {
					addImageServiceLayer(layer, url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void addWmsLayer(final WebMapLayer wmsLayer) {
		WmsServiceInfo serviceInfo = new WmsServiceInfo();
		String wmsVersion = wmsLayer.getWmsVersion();
		serviceInfo.setVersion(wmsVersion);
		String wmsMapUrl = wmsLayer.getMapUrl();
		serviceInfo.setMapUrl(wmsMapUrl);
		WmsFormatInfo extentInfo = new WmsFormatInfo();
		// Only the exact string "1.3.0" selects the 1.3 extent handling, since WMS 1.3 changed
		// axis order for some coordinate systems. Every other version uses the pre-1.3 form.
		if (wmsVersion.equals("1.3.0")) {
			extentInfo.setImageFormat(WmsFormatInfo.IMAGE_FORMAT_1_3_0);
		} else {
			extentInfo.setImageFormat(WmsFormatInfo.IMAGE_FORMAT_DEFAULT);
		}
		extentInfo.setExtent(wmsLayer.getExtent());
		serviceInfo.setFormatInfo(extentInfo);

		if (wmsLayer.getSpatialRefs() != null && wmsLayer.getSpatialRefs().size() > 0) {
			List<String> supportedSRS = new ArrayList<String>();
			for (SpatialReference srs : wmsLayer.getSpatialRefs()) {
				// Spatial references are sent as "EPSG:" plus the wkid, for example "EPSG:3857".
				supportedSRS.add("EPSG:" + srs.getID());
			}
			serviceInfo.setSpatialReferences(supportedSRS);
		}

		if (wmsLayer.getLayers() != null && wmsLayer.getLayers().size() > 0) {
			List<WmsSubLayerInfo> lis = new ArrayList<WmsSubLayerInfo>();
			WmsSubLayerInfo li;
			for (WebMapSubLayer layer : wmsLayer.getLayers()) {
				li = new WmsSubLayerInfo();
				li.setName(layer.getName());
				li.setTitle(layer.getTitle());
				li.setLegendUrl(layer.getLegendURL());
				lis.add(li);
			}
			serviceInfo.setLayerInfos(lis);
		}

		// When no map URL is given, the layer's service URL is used instead.
		if (wmsMapUrl == null || wmsMapUrl.length() == 0) {
			wmsMapUrl = wmsLayer.getUrl();
		}

		WmsDynamicMapServiceLayer wmsDynamicLayer = new WmsDynamicMapServiceLayer(
				wmsMapUrl, null, true,
				wmsLayer.getWmsVisibleLayers() != null ? wmsLayer
						.getWmsVisibleLayers().toArray(new String[0]) : null,
						null);
		wmsDynamicLayer.setServiceInfo(serviceInfo);
		layers.add(wmsDynamicLayer);
	}

	private void addBingMapsLayer(final WebMapLayer bingmapLayer, final BingMapsLayer.MapStyle mapStyle) {
		if (bingKey == null || bingKey.trim().isEmpty()) {
			// This exception is not caught inside the load, so it aborts the whole web map load.
			// The key must therefore be set before initializeMap is called.
			throw new RuntimeException("The WebMap contains a BingMapsLayer which requires a key. Please set the key using the WebMap API.");
		}

		BingMapsLayer bingLayer = new BingMapsLayer(bingKey, mapStyle);
		applyLayerSettings(bingLayer, bingmapLayer);
		layers.add(bingLayer);
	}

	private void addOpenStreetMapLayer(final WebMapLayer osmLayer) {
		OpenStreetMapLayer osmLay = new OpenStreetMapLayer();
		applyLayerSettings(osmLay, osmLayer);
		layers.add(osmLay);
	}

	private void addFeatureLayer(final WebMapLayer wmLayer, final String url) {
		String item = wmLayer.getItemId();
		String layerDefinition = wmLayer.getLayerDefinitionOverride();

		ArcGISFeatureLayer feature = null;
		try {
			UserCredentials creds = getIdentityManager().findCredentials(wmLayer.getUrl());
			// The definition source is chosen in this order: an inline override, then the item's
			// stored data, then the service defaults. With an inline override, no definition
			// expression is applied.
			if (layerDefinition != null && layerDefinition.length() > 0) {
				try {
					LayerDefinition def = new LayerDefinition(
							JsonHelper.createParser(layerDefinition));
					feature = new ArcGISFeatureLayer(url, def.getMinScale(),
							def.getMaxScale(), def.getDrawingInfo(), null,
							creds);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else if (item != null && item.length() > 0) {
				try {
					String itemUrl = portalScheme() + host + "/sharing/content/items/"
							+ item + "/data";
					JsonParser data = JsonRequestHandler.requestJson(itemUrl,
							null, CredentialCache.credentialsFor(url,
									portal.getCredentials()));
					layerDefinitions = null;
					parseLayerDefinitions(data);
					// Get layerIndex
					String[] parts = url.split("/");
					if (layerDefinitions != null
							&& layerDefinitions.containsKey(Integer.valueOf(parts[parts.length - 1]))) {
						LayerDefinition def = layerDefinitions.get(Integer
								.valueOf(parts[parts.length - 1]));
						feature = new ArcGISFeatureLayer(url,
								def.getMinScale(), def.getMaxScale(),
								def.getDrawingInfo(), def.getDefinitionExpression(),
								creds);
					} else {
						feature = new ArcGISFeatureLayer(url, creds);
					}
				} catch (Exception e) {
					String error = e.getMessage();
					// An item that does not exist on the portal is not an error here. The layer is
					// created with the service defaults instead.
					if (error != null
							&& error.contains("Item '" + item.toString()
									+ "' does not exist")) {
						feature = new ArcGISFeatureLayer(url, creds);
					} else {
						e.printStackTrace();
					}
				}
			} else {
				feature = new ArcGISFeatureLayer(url, creds);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The layer is added only if one of the paths above created it. Any failure leaves the
		// layer out without stopping the load.
		if (feature != null) {
			feature.applyCapabilities(wmLayer.getCapabilitiesOverride());
			feature.setOperationMode(toQueryMode(wmLayer.getMode()));
			applyLayerSettings(feature, wmLayer);
			layers.add(feature);
		}
	}

	private String portalScheme() {
		String portalUrl = portal != null ? portal.getUrl() : null;
		// HTTPS is used only when the portal URL itself starts with "https:". In every other case,
		// including no portal, HTTP is used.
		if (portalUrl != null && portalUrl.toLowerCase().startsWith("https:")) {
			return "https://";
		}
		return "http://";
	}

	private void addImageServiceLayer(final WebMapLayer imageServiceLayer, final String url) {
		try {
			ArcGISImageServiceLayer layer = new ArcGISImageServiceLayer(url,
					getIdentityManager().findCredentials(imageServiceLayer.getUrl()));
			if (imageServiceLayer.getBandIds() != null) {
				layer.setBandIds(imageServiceLayer.getBandIds());
			}
			if (imageServiceLayer.getFormat() != null) {
				layer.setImageFormat(ImageServiceParameters.IMAGE_FORMAT
						.fromString(imageServiceLayer.getFormat()));
			}
			applyLayerSettings(layer, imageServiceLayer);
			layers.add(layer);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseLayerDefinitions(final JsonParser parser) {
		// The parser must already be on the opening brace of the item data. Each "layers" entry
		// maps a layer id to its layerDefinition, and entries without a definition are not stored.
		if (parser != null&& parser.getCurrentToken()==JsonToken.START_OBJECT){
			String key;
			try {
				while(parser.nextToken()!=JsonToken.END_OBJECT){
					key=parser.getCurrentName();
					parser.nextToken();
					// Read the layer definition of each layer
					if("layers".endsWith(key)){
						layerDefinitions=new HashMap<Integer, LayerDefinition>();
						int id=-1;
						LayerDefinition definition=null;
						while(parser.nextToken() != JsonToken.END_ARRAY)
						{
							id=-1;
							definition=null;
							while(parser.nextToken()!=JsonToken.END_OBJECT)
							{
								key=parser.getCurrentName();
								parser.nextToken();

								if("id".equals(key)){
									id=parser.getIntValue();
								}
								else if("layerDefinition".equals(key)){
									definition=new LayerDefinition(parser);
								}
								else{
									parser.skipChildren();
								}
							}
							if(definition != null)
							{
								layerDefinitions.put(new Integer(id), definition);
							}
						}
					}
					else{
						parser.skipChildren();
					}
				}

			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private QueryMode toQueryMode(WebMapLayer.Mode mode){
		// ON_DEMAND is used for any mode not listed.
		QueryMode qMode = QueryMode.ON_DEMAND;
		switch (mode) {
		case ONDEMAND:
			qMode = QueryMode.ON_DEMAND;
			break;
		case SELECTION:
			qMode = QueryMode.SELECTION_ONLY;
			break;
		case SNAPSHOT:
			qMode = QueryMode.SNAPSHOT;
			break;
		default:
			break;
		}
		return qMode;
	}

	protected void handleMapServerLayer(final WebMapLayer layer, final String url) {
		try {
			MapServiceInfoTask task = new MapServiceInfoTask(url, null);

			WebMapLoader.LoadResult<?> serviceInfoResult = loadServiceInfo(task, layer);
			MapServiceInfo serviceInfo = (MapServiceInfo) serviceInfoResult.value;

			// Credentials already known to the identity manager take precedence. Otherwise the
			// credentials that succeeded while fetching the service info are reused.
			UserCredentials cred = getIdentityManager().findCredentials(layer.getUrl());
			if (cred == null) {
				cred = serviceInfoResult.credentials;
			}

			// A service that reports tile info becomes a tiled layer. Otherwise it becomes a
			// dynamic layer, which also takes the sublayer definitions and visible sublayer ids.
			if (serviceInfo != null && serviceInfo.getTileInfo() != null) {
				ArcGISTiledMapServiceLayer tiledMapServiceLayer = new ArcGISTiledMapServiceLayer(url, cred);
				applyLayerSettings(tiledMapServiceLayer, layer);
				layers.add(tiledMapServiceLayer);
			} else {
				ArcGISDynamicMapServiceLayer dynamicMapServiceLayer = new ArcGISDynamicMapServiceLayer(url, cred);
				applyLayerSettings(dynamicMapServiceLayer, layer);
				// Apply layer definitions for dynamic layer
				applyLayerDefinitions(dynamicMapServiceLayer, layer);
				// Apply visible layers.
				int[] visibleLayers = layer.getVisibleLayers();
				if (visibleLayers != null && visibleLayers.length > 0) {
					Set<Integer> visible = new HashSet<Integer>();
					for (int lay : visibleLayers) {
						visible.add(new Integer(lay));
					}
					dynamicMapServiceLayer.setVisibleLayerIds(visible);
				}
				layers.add(dynamicMapServiceLayer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyLayerDefinitions(final ArcGISDynamicMapServiceLayer layer, final WebMapLayer webMapLayer) {
		// If the WebMap contains definitions overrides for specific layers
		// in the service, we be apply those here

		HashMap<Integer, String> definitionExpressions = new HashMap<Integer, String>();

		List<WebMapSubLayer> webMapSubLayers = webMapLayer.getLayers();
		if (webMapSubLayers != null) {
			for (WebMapSubLayer subLayer : webMapSubLayers) {
				String layerDef = subLayer.getLayerDefinition();

				if (layerDef != null && !layerDef.isEmpty()) {
					try {
						// Load the LayerDefinition to read its definition expression.
						LayerDefinition def = new LayerDefinition(JsonHelper.createParser(layerDef));

						definitionExpressions.put(new Integer(subLayer.getLayerId()), def.getDefinitionExpression());
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}

		// The map is set even when it is empty, so the layer's definitions always reflect only
		// this web map.
		layer.setLayerDefinitions(definitionExpressions);
	}

	private void applyLayerSettings(final Layer layerToInitialize, final WebMapLayer layerSpecifications) {
		if (layerToInitialize != null) {
			layerToInitialize.setOpacity(layerSpecifications.getOpacity());
			layerToInitialize.setVisible(layerSpecifications.isVisible());
			layerToInitialize.setName(layerSpecifications.getTitle());
			layerToInitialize.setWebMapReferences(this, layerSpecifications);
			// Scales already set on the layer, for example from its layer definition, take
			// precedence. The web map scales fill in only those still NaN.
			if (Double.isNaN(layerToInitialize.getUserMinScale())) {
				layerToInitialize.setUserMinScale(layerSpecifications.getMinScale());
			}
			if (Double.isNaN(layerToInitialize.getUserMaxScale())) {
				layerToInitialize.setUserMaxScale(layerSpecifications.getMaxScale());
			}
			Map<Integer, ArcGISPopupInfo> popupInfos = new HashMap<Integer, ArcGISPopupInfo>();
			WebMapPopupInfo popupInfo = layerSpecifications.getWebMapPopupInfo();
			if (popupInfo != null) {
				ArcGISPopupInfo info = new ArcGISPopupInfo(popupInfo);
				popupInfos.put(0, info);
			} else {
				List<WebMapSubLayer> subLayers = layerSpecifications.getLayers();
				if (subLayers != null) {
					// Sublayer popups are keyed by a running count of sublayers that have a popup,
					// not by sublayer id. For example, sublayers A (popup), B (none) and C (popup)
					// give keys 0 and 1. A layer-level popup alone uses key 0.
					int i = 0;
					for (WebMapSubLayer subLayer : subLayers) {
						WebMapPopupInfo info = subLayer.getWebMapPopupInfo();
						if (info != null) {
							ArcGISPopupInfo insensitiveInfo = new ArcGISPopupInfo(info);
							popupInfos.put(i++, insensitiveInfo);
						}
					}
				}
			}
			layerToInitialize.setPopupInfos(popupInfos);
		}
	}

	private void addFeatureCollectionLayers(final WebMapLayer layer) {
		List<WebMapSubLayer> collectionLayers = layer.getFeatureCollection()
				.getLayers();
		// Each sublayer of the collection becomes its own feature layer built from its definition
		// and feature set. A failure in one sublayer does not stop the others.
		for (WebMapSubLayer collectionLayer : collectionLayers) {
			try {
				ArcGISFeatureLayer featureLayer = new ArcGISFeatureLayer(
						collectionLayer.getLayerDefinition(),
						collectionLayer.getFeatureSet());
				WebMapPopupInfo popupInfo = collectionLayer
						.getWebMapPopupInfo();
				if (popupInfo != null) {
					Map<Integer, ArcGISPopupInfo> popupInfos = new HashMap<Integer, ArcGISPopupInfo>();
					ArcGISPopupInfo info = new ArcGISPopupInfo(popupInfo);
					popupInfos.put(0, info);
					featureLayer.setPopupInfos(popupInfos);
				}
				layers.add(featureLayer);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void applyInitExtent(final JMap map) {
		// The listener is removed first so that the extent is applied only on the first map-ready
		// event. The item extent is projected from WGS84 (wkid 4326) into the map's spatial
		// reference.
		map.removeMapEventListener(mapListener);
		map.setExtent((Envelope) GeometryEngine.project(portalMap.getInfo().getExtent(),
						SpatialReference.create(4326),
						map.getSpatialReference()));
	}

	private void loadWebMapLayers(final JMap jMap, com.esri.core.portal.WebMap wMap) {
		LayerList lrList = jMap.getLayers();
		// A web map can only be loaded into an empty map. initialized becomes true only at the
		// end, so a failed load can be retried on an empty map.
		if (lrList.isEmpty()) {
			// Keep a pointer to initialized portal map.
			portalMap = wMap;
			// Create portal.
			if (portal == null) {
				// For the URL-based load without a portal, the portal is taken from the loaded
				// item.
				portal = portalMap.getInfo().getPortal();
			}
			// Load all the layers in the list since it's the first load.

			List<WebMapLayer> refList = new ArrayList<WebMapLayer>();
			// Basemap reference layers are held back and added after the operational layers, so
			// they draw above them. The order of layers here is the drawing order.
			if (portalMap.getBaseMap() != null) {
				for (WebMapLayer layer : portalMap.getBaseMap().getBaseMapLayers()) {
					if (layer.isReference()) {
						refList.add(layer);
					} else {
						addLayerByType(layer);
					}
				}
			}
			List<WebMapLayer> layerList = portalMap.getOperationalLayers();
			if (layerList != null) {
				for (WebMapLayer layer : layerList) {
					addLayerByType(layer);
				}
			}

			// Add reference layers after regular layers.
			for (WebMapLayer layer : refList) {
				addLayerByType(layer);
			}
			// Only the first layer is added now, and the map takes its spatial reference from it.
			// The rest are added in MapReadyListener once the map is ready. If no layer could be
			// created, get(0) throws IndexOutOfBoundsException.
			lrList.add(layers.get(0));
			jMap.addMapEventListener(mapListener);
			initialized = true;
		} else {
			throw new RuntimeException("Cannot intialize a map that already contains layers.");
		}
	}

	@Override
	public <T> WebMapLoader.LoadResult<T> loadServiceInfo(AbstractServiceTask<T> loader, WebMapLayer wmLayer) throws Exception
	{
		// Each service-info load gets a fresh listener, so the once-only credential checks restart
		// for every layer.
		return new WebMapLoader<T>(loader, portalMap, wmLayer, new WebMapLoadListener()).loadResult();
	}


	class WebMapLoadListener implements OnWebMapLoadListener{

		boolean identityChecked = false;
		boolean portalChecked = false;
		boolean federatedChecked = false;
		boolean federated = false;
		UserCredentials lastCred = null;

		@Override
		public MapLoadAction<UserCredentials> onWebMapLoadError(final com.esri.core.portal.WebMap webMap, final WebMapLayer webMapLayer, final Layer layer, final Throwable e, final UserCredentials cred) {
			OAuthCredentialBuilder idm = getIdentityManager();
			String url = webMapLayer.getUrl();

			if (!identityChecked) {
				identityChecked = true;
				try
				{
					UserCredentials oauthCred = idm.findCredentials(url);
					if (oauthCred != null) {
						return new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, oauthCred);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (ExecutionException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			//if the URL is from the same base as the portal, return the portal URLs
			Portal portal;
			PortalItem machingPortalItem = portalMap.getInfo();
			portal = machingPortalItem.getPortal();
			if (portalMap != null && machingPortalItem != null && portal != null) {
				String baseURL = webMap.getInfo().getPortal().getUrl();
				if (OAuthCredentialBuilder.isSameServer(baseURL, url)) {
					if (!portalChecked) {
						portalChecked = true;
						UserCredentials c = webMap.getCredentials();
						if (c != null) {
							return new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, c); 
						}
					}
				}
			}

			// action on federated layers
			if (!federatedChecked) {
				federatedChecked = true;
				if (portalMap != null && machingPortalItem != null && portal != null) {
					if (webMapLayer.isFederated(portal.getUrl())) {
						federated = true;
					}
				}
			}			

			// Federated layers never reach the caller's listener. For the rest, the URL is cut
			// back to the service root so that one credential serves every sublayer. For example,
			// ".../MapServer/0" becomes ".../MapServer".
			if (loadListener != null && !federated) {
				// Copy it in order to be able to remove from the link the definition of the layer
				String mainUrl = url;
				StringBuilder fixedUrl = new StringBuilder();
				int index = -1;
				if((index=mainUrl.indexOf("MapServer")) > 0){
					fixedUrl.append(mainUrl.substring(0, index));
					fixedUrl.append("MapServer");
					mainUrl=fixedUrl.toString();
				}
				else if((index=mainUrl.indexOf("FeatureServer")) > 0){
					fixedUrl.append(mainUrl.substring(0, index));
					fixedUrl.append("FeatureServer");
					mainUrl=fixedUrl.toString();
				}
				else if((index=mainUrl.indexOf("ImageServer")) > 0){
					fixedUrl.append(mainUrl.substring(0, index));
					fixedUrl.append("ImageServer");
					mainUrl=fixedUrl.toString();
				}
				if(mainUrl != null)
				{
					MapLoadAction<UserCredentials> action = null;
					// The cache is a static map shared across web maps, so it is read and written
					// under its own lock. If the cached credential is the one handed out last
					// time, it has already failed, so the caller is asked again and the new answer
					// replaces it.
					synchronized (CredentialCache.credentialsByUrl) {
						UserCredentials cachedCred = CredentialCache.credentialsByUrl.get(mainUrl);
						if (cachedCred == null || cachedCred == lastCred) {
							action = loadListener.onWebMapLoadError(webMap, webMapLayer, layer, e, cred);
							if (action!=null && action.getAction() == MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER) {
								lastCred = action.getParameter();
								CredentialCache.credentialsByUrl.put(mainUrl, action.getParameter());
							}
						} else {
							lastCred = cachedCred;
							action = new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, cachedCred);
						}
					}
					return action;
				}
			}
			return null;
		}

		@Override
		public void onWebMapLayerAdd(com.esri.core.portal.WebMap webMap, WebMapLayer webMapLayer, Layer layer, UserCredentials cred) {
			OAuthCredentialBuilder idm = getIdentityManager();
			// The credentials that opened a layer are recorded for its URL, but only the first
			// ones are kept. The caller's listener is notified afterwards.
			if (!idm.hasCredentials(webMapLayer.getUrl())) {
				idm.putCredentials(webMapLayer.getUrl(), cred);
			}
			if (loadListener != null) {
				loadListener.onWebMapLayerAdd(webMap, webMapLayer, layer, cred);
			}
		}		
	}


	public OAuthCredentialBuilder getIdentityManager() {
		// The identity manager is created on first use and then shared by every layer load of this
		// web map.
		if (identityManager == null) {
			identityManager = new OAuthCredentialBuilder();
		}
		return identityManager;
	}


	void notifyLayerAdded(WebMapLayer wmLayer, Layer layer, UserCredentials cred) {
		if (loadListener != null) {
			loadListener.onWebMapLayerAdd(portalMap, wmLayer, layer, cred);
		}

	}

}
