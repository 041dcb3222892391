package com.esri.core.portal;

import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.map.popup.PopupInfoUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines a Web Map layer.
 * 
 */

public class WebMapLayer {

	/**
	 * Set from the integer "mode" in fromJson. 0 gives SNAPSHOT, 1 gives ONDEMAND, and any other
	 * number gives SELECTION.
	 */
	public enum Mode {
		SNAPSHOT,
		ONDEMAND,
		SELECTION
	}
	public enum Type {
		ARCGIS,
		OPEN_STREET_MAP,
		BING_MAPS_AERIAL,
		BING_MAPS_ROAD,
		BING_MAPS_AERIAL_WITH_LABELS,
		CSV,
		ARCGIS_IMAGE_SERVICE,
		ARCGIS_IMAGE_SERVICE_VECTOR,
		ARCGIS_MAP_SERVICE,
		ARCGIS_TILED_IMAGE_SERVICE,
		ARCGIS_TILED_MAP_SERVICE,
		VECTOR_TILE_LAYER,
		WEB_TILED_LAYER,
		WMS,
		WMTS,
		KML,
		FEATURE_COLLECTION;

		/**
		 * Any layerType string not listed here falls back to ARCGIS rather than failing. A null
		 * argument throws NullPointerException from the String switch, so callers check for null
		 * first.
		 */
		public static Type fromString(String type) {
			switch (type) {
				case "ArcGISTiledMapServiceLayer":
					return Type.ARCGIS_TILED_MAP_SERVICE;
				case "ArcGISMapServiceLayer":
					return Type.ARCGIS_MAP_SERVICE;
				case "ArcGISTiledImageServiceLayer":
					return Type.ARCGIS_TILED_IMAGE_SERVICE;
				case "ArcGISImageServiceLayer":
					return Type.ARCGIS_IMAGE_SERVICE;
				case "ArcGISImageServiceVectorLayer":
					return Type.ARCGIS_IMAGE_SERVICE_VECTOR;
				case "VectorTileLayer":
					return Type.VECTOR_TILE_LAYER;
				case "OpenStreetMap":
					return Type.OPEN_STREET_MAP;
				case "BingMapsHybrid":
					return Type.BING_MAPS_AERIAL_WITH_LABELS;
				case "BingMapsAerial":
					return Type.BING_MAPS_AERIAL;
				case "BingMapsRoad":
					return Type.BING_MAPS_ROAD;
				case "WebTiledLayer":
					return Type.WEB_TILED_LAYER;
				case "WMS":
					return Type.WMS;
				case "CSV":
					return Type.CSV;
				case "WMTS":
					return Type.WMTS;
				case "KML":
					return Type.KML;
				case "FeatureCollection":
					return Type.FEATURE_COLLECTION;
			}
			return Type.ARCGIS;
		}
	}
	
	String _url;
	/**
	 * Stays null until fromJson assigns it. After parsing it is never null, though it may be
	 * empty.
	 */
	HashMap<Integer, String> _queryUrls = null;
	String _id;
	boolean _visible = true;
	float _opacity = 1f;
	String _title;
	String _itemId;
	boolean _isReference;
	public boolean _isBaseLayer;
	List<Integer> _visibleLayers;
	List<Integer> _invisibleLegendLayers;
	List<Integer> _displayLevels;		
	List<Integer> _bandIds;
	Type _lyrType = Type.ARCGIS;	
	Mode _lyrMode = Mode.ONDEMAND;		
	boolean _isFeatureCollection;	
	ArrayList<FeatureSet> _featureSets = new ArrayList<>();
	String _layerDefinitionOverride = null;
	ArrayList<String> _layerDefinitions = new ArrayList<>();
	/**
	 * Same as _queryUrls: null before fromJson, non-null but possibly empty after it. Key 0 holds
	 * the layer's own popup, and other keys are sub-layer ids.
	 */
	HashMap<Integer, PopupInfo> _popupInfos = null;	
	/**
	 * The last popup source parsed decides this flag. Sub-layer entries set it true, and a
	 * top-level or feature-collection popupInfo sets it false.
	 */
	boolean hasSubLayerIds = false;
	boolean _showLegend = true;
	String _locationType = null;
	String _latitudeFieldName = null;
	String _longitudeFieldName = null;	
	String _columnDelimiter = null;
	List<WebMapSubLayer> _subLayers;
	FeatureCollection _featureCollection;
	WebMapPopupInfo _webMapPopupInfo;
	List<SpatialReference> _spatialRefs = new ArrayList<>();
	List<String> _wmsVisibleLayers = new ArrayList<>();
	List<Integer> _visibleFolders;
	String _wmsVersion;
	String _mapUrl;
	Envelope _extent;
	String _format;
	double _minScale;
	double _maxScale;
	String _capabilities;
	String _templateUrl;
	TileInfo _tileInfo;
	String _portalUrl;
	String _owningSystemUrl;

	/*
	 * Construct a (default) WebMap Layer.
	 */
	protected WebMapLayer() {

	}

	/*
	 * Construct a WebMapLayer with layer title and URL.
	 */
	protected WebMapLayer(String title, String url) {
		_title = title;
		_url = url;
	}
	
	/**
	 * Retrieves the URL of the folder, feature layer or ArcGIS Server REST service.
	 * 
	 * @return String The URL of the folder, feature layer or ArcGIS Server REST service
	 */
	public String getUrl() {
		return _url;
	}
	/**
	 * Returns a map of sub-layer IDs and their layer URLs, as given by the layerUrl
	 * of each entry in the layer's sub-layers.
	 * 
	 * @return Map(Integer, String) A map of layer IDs and layer URLs.
	 */
	public Map<Integer, String> getQueryUrls() {
		return _queryUrls;
	}	
	/**
	 * Retrieves a value indicating whether the layer is visible or not.
	 * 
	 * @return boolean Indicates whether the layer is visible
	 */
	public boolean isVisible() {
		return _visible;
	}
	/**
	 * Retrieves the layer definition overrides to be applied to the layer(s).
	 * 
	 * @return String The layer definitions
	 */
	public String getLayerDefinitionOverride() {
		return _layerDefinitionOverride;
	}
	/**
	 * Retrieves the opacity of the layer.
	 * 
	 * @return float The opacity of the layer
	 */
	public float getOpacity() {
		return _opacity;
	}
	/**
	 * Retrieves the location type of the layer.
	 * 
	 * @return String The location type of the layer
	 */
	public String getLocationType() {
		return _locationType;
	}
	/**
	 * Retrieves the field name for longitude values in a CSV file.
	 * 
	 * @return String The field name for longitude values
	 */
	public String getLongitudeFieldName() {
		return _longitudeFieldName;
	}
	/**
	 * Retrieves the field name for latitude values in a CSV file.
	 * 
	 * @return String The field name for latitude values
	 */
	public String getLatitudeFieldName() {
		return _latitudeFieldName;
	}
	/**
	 * Retrieves the column delimiter in a CSV file.
	 * 
	 * @return String The column delimiter
	 */
	public String getColumnDelimiter() {
		return _columnDelimiter;
	}
	/**
	 * Retrieves the layer's title.
	 * 
	 * @return String The title
	 */
	public String getTitle() {
		// With no title, one is derived from the URL path after "services/", with slashes turned
		// into underscores. For example, ".../rest/services/World/Street/MapServer" gives
		// "World_Street_MapServer", and that result is cached in _title.
		try {
			if(_title == null) {
				_title = _url.split("services/")[1].replace("/", "_");
			}
		} catch (Exception e) {
			// The URL has no "services/" part, or the URL is null. The URL itself is returned and
			// nothing is cached, so the derivation is retried on every call.
			return _url;
		}
		
		return _title;
	}
	/**
	 * Retrieves the layer's item ID.
	 * 
	 * @return String The item ID
	 */
	public String getItemId() {
		return _itemId;
	}
	/**
	 * Retrieves a value indicating whether the layer is a reference layer.
	 * 
	 * @return boolean Indicates whether the layer is a reference layer
	 */
	public boolean isReference() {
		return _isReference;
	}
	/**
	 * Retrieves the sub layers that should be visible.
	 * 
	 * @return int[] Array of sub layers ids that should be visible
	 */
	public int[] getVisibleLayers() {
		if (_visibleLayers == null || _visibleLayers.size() == 0) {
			return new int[0];
		}
		int[] result = new int[_visibleLayers.size()];
		int i = 0;
		for (Integer ele : _visibleLayers) {
			result[i++] = ele;
		}
		return result;
	}
	/**
	 * Retrieves an array of the ids of sub layers that should not be visible in the legend.
	 * 
	 * @return int[]
	 */
	public int[] getInvisibleLegendLayers() {
		if (_invisibleLegendLayers == null || _invisibleLegendLayers.size() == 0) {
			return new int[0];
		}
		int[] result = new int[_invisibleLegendLayers.size()];
		int i = 0;
		for (Integer ele : _invisibleLegendLayers) {
			result[i++] = ele;
		}
		return result;
	}
	/**
	 * Retrieves the levels at which the layer is displayed.
	 * 
	 * @return int[] An array of display levels
	 */
	public int[] getDisplayLevels() {
		if (_displayLevels == null || _displayLevels.size() == 0) {
			return new int[0];
		}
		int[] result = new int[_displayLevels.size()];
		int i = 0;
		for (Integer ele : _displayLevels) {
			result[i++] = ele;
		}
		return result;
	}
	/**
	 * Retrieves the bandIds.
	 * 
	 * @return int[]
	 */
	public int[] getBandIds() {
		// Unlike the other array getters, this returns null, not an empty array, when "bandIds"
		// was absent.
		if (_bandIds == null)
			return null;
		Integer[] ids = _bandIds.toArray(new Integer[0]);
		int[] list = new int[ids.length];
		for (int i = 0; i < ids.length; ++i) {
			list[i] = ids[i];
		}
		return list;
	}
	/**
	 * Retrieves the mode of the layer.
	 * 
	 * @return Mode SNAPSHOT, ONDEMAND or SELECTION
	 */
	public Mode getMode() {
		return _lyrMode;
	}
	/**
	 * Retrieves the type of the layer.
	 * 
	 * @return Type The type of the layer
	 */
	public Type getType() {
		return _lyrType;
	}
	/**
	 * Retrieves the popup information for all layers including sub-layers.
	 * 
	 * @return Map(Integer, PopupInfo) Returns an integer mapped to the popup info for that layer
	 */
	public Map<Integer, PopupInfo> getAllPopUpInfos() {
		return _popupInfos;
	}
	/**
	 * Retrieves a value indicating whether or not the layer is a Feature Collection.
	 * 
	 * @return boolean Indicates whether the layer is a Feature Collection
	 */
	public boolean isFeatureCollection() {
		return _isFeatureCollection;		
	}
	/**
	 * FeatureSets will be set to Feature Collection layers.
	 * 
	 * @return A list of featuresets
	 */
	public ArrayList<FeatureSet> getFeatureSets() {
		return _featureSets;
	}
	/**
	 * Layer definitions will be set to Feature Collection layers.
	 * 
	 * @return A list of layer definitions
	 */
	public ArrayList<String> getLayerDefinitions() {
		return _layerDefinitions;
	}
	/**
	 * Indicates whether the layer's popup infos are keyed by sub-layer ids.
	 * 
	 * @return boolean
	 */
	public boolean hasSubLayerIds () {
		return hasSubLayerIds;
	}
	/**
	 * Legend will be kept when showLegend = true.
	 * 
	 * @return boolean The default is true
	 */
	public boolean isShowLegend() {
		return _showLegend;
	}	
	
	/** The sub-layers (map service, WMS or feature collection layers) in the layer's "layers"; null without them. */
	public List<WebMapSubLayer> getLayers() {
		return _subLayers;
	}

	public FeatureCollection getFeatureCollection() {
		return _featureCollection;
	}

	/** The layer's own popup (the "popupInfo" of the layer), or null. */
	public WebMapPopupInfo getWebMapPopupInfo() {
		return _webMapPopupInfo;
	}

	public List<SpatialReference> getSpatialRefs() {
		return _spatialRefs;
	}

	/** The names of the visible WMS layers. */
	public List<String> getWmsVisibleLayers() {
		return _wmsVisibleLayers;
	}

	public int[] getVisibleFolders() {
		if (_visibleFolders == null)
			return new int[0];
		int[] result = new int[_visibleFolders.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = _visibleFolders.get(i);
		return result;
	}

	public String getWmsVersion() {
		return _wmsVersion;
	}

	public String getMapUrl() {
		return _mapUrl;
	}

	public Envelope getExtent() {
		return _extent;
	}

	public String getFormat() {
		return _format;
	}

	public double getMinScale() {
		return _minScale;
	}

	public double getMaxScale() {
		return _maxScale;
	}

	public String getCapabilitiesOverride() {
		return _capabilities;
	}

	public String getWmtsTemplateUrl() {
		return _templateUrl;
	}

	public TileInfo getTileInfo() {
		return _tileInfo;
	}

	public String getID() {
		return _id;
	}

	/** The URL of the portal of the web map that holds this layer. */
	public String getPortalUrl() {
		return _portalUrl;
	}

	/**
	 * Reads the "owningSystemUrl" from the rest/info of the server that hosts the layer; null when
	 * the server has none.
	 */
	public String fetchOwningSystemURL() throws Exception {
		if (_owningSystemUrl == null && _url != null && _url.contains("/rest/services")) {
			String info = _url.substring(0, _url.indexOf("/rest/services")) + "/rest/info";
			JsonParser parser = JsonHandler.request(info, null);
			try {
				if (JsonUtil.isObjectStart(parser)) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						String name = parser.getCurrentName();
						parser.nextToken();
						if ("owningSystemUrl".equals(name))
							_owningSystemUrl = parser.getText();
						else
							parser.skipChildren();
					}
				}
			} finally {
				parser.close();
			}
		}
		return _owningSystemUrl;
	}

	/** Whether the layer's server is federated with the portal at portalUrl. */
	public boolean isFederated(String portalUrl) {
		try {
			String owner = fetchOwningSystemURL();
			return owner != null && portalUrl != null
					&& owner.replaceFirst("^https?://", "").equalsIgnoreCase(portalUrl.replaceFirst("^https?://", ""));
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Web Map JSON parser
	 */
	protected static WebMapLayer fromJson(JsonParser parser) throws PortalException {
		try {
			if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
				return null;
			}
			WebMapLayer item = new WebMapLayer();
			HashMap<Integer, PopupInfo> popupInfos = new HashMap<Integer, PopupInfo>();
			HashMap<Integer, String> queryUrls = new HashMap<Integer, String>();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				// Advance from the field name to its value. Each branch below must consume the
				// whole value, or skip it, so the loop stays aligned on field names.
				parser.nextToken();
				if ("url".equals(name)) {
					item._url = parser.getText();
				} 
				else if ("layers".equals(name))	{//process layers separately as they may have their own popup infos
					item._invisibleLegendLayers = new ArrayList<Integer>();
					item._subLayers = new ArrayList<>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						int id = -1;
						PopupInfo pinfo = null;
						String lyrUrl = null;
						//by default, set show legend to true
						boolean showLegend = true;
						WebMapSubLayer sub = new WebMapSubLayer();
						item._subLayers.add(sub);
						// Set for every entry, so a non-empty "layers" array marks popups as keyed
						// by sub-layer id. An empty array leaves the flag unchanged.
						item.hasSubLayerIds = true;
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							String cname = parser.getCurrentName();
							JsonToken token = parser.nextToken();
							if ("id".equals(cname)) {
								id = parser.getIntValue();
							} else if ("popupInfo".equals(cname) && !token.equals(JsonToken.VALUE_NULL)) {
								pinfo = PopupInfo.fromJson(parser);								
							} else if ("layerUrl".equals(cname)) {
								lyrUrl = parser.getText();
							} else if ("showLegend".equals(cname)) {
								showLegend = parser.getBooleanValue();
							} else if ("name".equals(cname)) {
								sub._name = parser.getText();
							} else if ("title".equals(cname)) {
								sub._title = parser.getText();
							} else if ("legendUrl".equals(cname) || "legendURL".equals(cname)) {
								sub._legendURL = parser.getText();
							} else if ("layerDefinition".equals(cname)) {
								sub._layerDefinition = new ObjectMapper().readTree(parser).toString();
							} else {
								parser.skipChildren();
							}
						}
						sub._layerId = id;
						sub._layerURL = lyrUrl;
						if (pinfo != null)
							sub._webMapPopupInfo = new WebMapPopupInfo(pinfo, lyrUrl);
						// Entries without an "id" keep -1 and are dropped entirely, including
						// their popup, URL and legend setting.
						if (id != -1) {
							if (pinfo != null) {
								if (lyrUrl != null && lyrUrl.trim().length() != 0) {
									com.esri.core.internal.value.Layer lyr = new com.esri.core.internal.value.Layer(lyrUrl);
									PopupInfoUtil.setLayer(pinfo, lyr);
								}
								popupInfos.put(id, pinfo);
							}		
							if (lyrUrl != null && lyrUrl.trim().length() != 0) {
								queryUrls.put(id, lyrUrl);
							}
							if (!showLegend) {
								item._invisibleLegendLayers.add(id);
							}
						}
					}
				}
				else if ("popupInfo".equals(name)) {
					PopupInfo info = PopupInfo.fromJson(parser);
					// The layer's own popup is stored under key 0.
					popupInfos.put(0, info);
					item.hasSubLayerIds = false;					
					item._webMapPopupInfo = new WebMapPopupInfo(info, item._url);
				} else if ("showLegend".equals(name)) {
					item._showLegend = parser.getBooleanValue();
				} else if ("layerDefinition".equals(name)) {
					// readTree consumes the whole subtree, which is kept as compact JSON text.
					JsonNode node = new ObjectMapper().readTree(parser);
					item._layerDefinitionOverride = node.toString();
				} else if ("visibility".equals(name)) {
					item._visible = parser.getBooleanValue();
				} else if ("opacity".equals(name)) {
					item._opacity = parser.getFloatValue();
				} else if ("isReference".equals(name)) {
					item._isReference = parser.getBooleanValue();
				} else if ("title".equals(name)) {
					item._title = parser.getText();
				} else if ("itemId".equals(name)) {
					item._itemId = parser.getText();
				} else if ("layerType".equals(name)) {
					String lyrTypeText = parser.getText();
					if (lyrTypeText != null) {
						item._lyrType = Type.fromString(lyrTypeText);
						// These basemap types carry no service URL, so the type name serves as the
						// URL. If a "url" field comes later in the object, it overwrites this
						// value.
						switch (item._lyrType) {											
							case OPEN_STREET_MAP:
								item._url = lyrTypeText;
								break;
							case BING_MAPS_AERIAL:
								item._url = lyrTypeText;
								break;
							case BING_MAPS_AERIAL_WITH_LABELS:
								// The hybrid type is stored under a different name than its JSON
								// layerType text.
								item._url = "BingMapsAerialWithLabels";									
								break;
							case BING_MAPS_ROAD:
								item._url = lyrTypeText;
								break;
						}
					}
				} else if ("mode".equals(name)) {
					int lyrMode = parser.getIntValue();
					if (lyrMode == 0) {
						item._lyrMode = Mode.SNAPSHOT;
					} else if (lyrMode == 1) {
						item._lyrMode = Mode.ONDEMAND;
					} else {
						item._lyrMode = Mode.SELECTION;
					}
				} else if ("displayLevels".equals(name)) {
					item._displayLevels = new ArrayList<Integer>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						try {
							item._displayLevels.add(parser.getIntValue());
						} catch (NumberFormatException e) {

						}
					}
				} else if ("visibleLayers".equals(name)) {
					item._visibleLayers = new ArrayList<Integer>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						try {
							// Parsed from the token text, so numbers written as JSON strings such
							// as "3" are accepted. Entries that throw NumberFormatException are
							// skipped.
							item._wmsVisibleLayers.add(parser.getText());
							item._visibleLayers.add(Integer.valueOf(parser.getText()));
						} catch (NumberFormatException e) {
							
						}
					}
				} else if ("bandIds".equals(name)) {
					item._bandIds = new ArrayList<Integer>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						try {
							item._bandIds.add(parser.getIntValue());
						} catch (NumberFormatException e) {
							
						}
					}
				} else if ("id".equals(name)) {
					item._id = parser.getText();					
				} else if ("locationInfo".equals(name)) {
					if (JsonUtil.isObjectStart(parser)) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							name = parser.getCurrentName();
							parser.nextToken();
							if (name.equals("locationType")) {
								item._locationType = parser.getText();
							} else if(name.equals("latitudeFieldName")) {
								item._latitudeFieldName = parser.getText();
							} else if (name.equals("longitudeFieldName")) {
								item._longitudeFieldName = parser.getText();
							} else {
								parser.skipChildren();
							}
						}
					}
				} else if ("columnDelimiter".equals(name)) {
					item._columnDelimiter = parser.getText();
				} else if ("spatialReferences".equals(name)) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						item._spatialRefs.add(SpatialReference.create(parser.getIntValue()));
					}
				} else if ("visibleFolders".equals(name)) {
					item._visibleFolders = new ArrayList<Integer>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						item._visibleFolders.add(parser.getIntValue());
					}
				} else if ("extent".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					// [[xmin, ymin], [xmax, ymax]] in WGS84
					JsonNode ext = new ObjectMapper().readTree(parser);
					item._extent = new Envelope(ext.get(0).get(0).asDouble(), ext.get(0).get(1).asDouble(),
							ext.get(1).get(0).asDouble(), ext.get(1).get(1).asDouble());
				} else if ("version".equals(name)) {
					item._wmsVersion = parser.getText();
				} else if ("mapUrl".equals(name)) {
					item._mapUrl = parser.getText();
				} else if ("format".equals(name)) {
					item._format = parser.getText();
				} else if ("minScale".equals(name)) {
					item._minScale = parser.getDoubleValue();
				} else if ("maxScale".equals(name)) {
					item._maxScale = parser.getDoubleValue();
				} else if ("capabilities".equals(name)) {
					item._capabilities = parser.getText();
				} else if ("templateUrl".equals(name)) {
					item._templateUrl = parser.getText();
				} else if ("tileInfo".equals(name)) {
					item._tileInfo = TileInfo.fromJson(parser);
				} else if ("featureCollection".equals(name)) {
					// Set as soon as the key is seen, even if its value is not an object.
					item._isFeatureCollection = true;
					item._featureCollection = new FeatureCollection();
					if (JsonUtil.isObjectStart(parser)) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							name = parser.getCurrentName();
							parser.nextToken();
							if (name.equals("layers")) { //featurecollection/layers
								if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
									while (parser.nextToken() != JsonToken.END_ARRAY) {
										if (JsonUtil.isObjectStart(parser)) {											
											WebMapSubLayer sub = new WebMapSubLayer();
											item._featureCollection._layers.add(sub);
											while (parser.nextToken() != JsonToken.END_OBJECT) {
												String cname = parser.getCurrentName();
												parser.nextToken();
												if ("popupInfo".equals(cname)) {
													PopupInfo info = PopupInfo.fromJson(parser);
													// Every feature-collection layer writes to key 0, so
													// only the last popupInfo parsed is kept.
													popupInfos.put(0, info);
													item.hasSubLayerIds = false;
													sub._webMapPopupInfo = new WebMapPopupInfo(info, null);
												} else if ("layerDefinition".equals(cname)) {
													JsonNode node = new ObjectMapper().readTree(parser);
													// Definitions and feature sets are appended in
													// document order. Index i of one list matches index
													// i of the other only when every layer has both.
													item._layerDefinitions.add(node.toString());
													sub._layerDefinition = node.toString();
												} else if ("featureSet".equals(cname)) {
													FeatureSet featureSet = FeatureSet.fromJson(parser, true);
													item._featureSets.add(featureSet);
													sub._featureSet = featureSet;
												} else if ("nextObjectId".equals(cname)) {
													parser.skipChildren();
												} else {
													parser.skipChildren();
												}
											}
										}
									}
								}
							} else if ("showLegend".equals(name)) {
								item._showLegend = parser.getBooleanValue();
							} else {
								parser.skipChildren();
							}
						}
					}					
				} else {
					parser.skipChildren();
				}
			}
			// Assigned only after the whole object is read, so a failed parse never yields a
			// partly filled layer.
			item._popupInfos = popupInfos;
			item._queryUrls = queryUrls;
			return item;
		} catch (Exception ex) {
			throw new PortalException("Unable to construct a WebMapLayer.",
					ex);
		}
	}
	
	/*
	 * Update popup info 
	 * */
	void updatePopupInfos(List<WebMapLayer> layers) {
		if (layers == null || layers.isEmpty()) {
			return;
		}
		for (WebMapLayer layerInfo : layers) {
			Integer layerId = null;
			String layerUrl = null;
			try {
				// Sub-layers whose id is null or not an integer throw NumberFormatException here
				// and are skipped.
				layerId = Integer.valueOf(layerInfo._id);
				// The sub-layer URL is this layer's URL plus "/" and the id. For example,
				// ".../MapServer" with id "3" gives ".../MapServer/3".
				layerUrl = new StringBuilder(_url).append('/').append(layerInfo._id).toString();
			} catch (NumberFormatException e) {}
			if (layerId != null) {
				PopupInfo pinfo = layerInfo._popupInfos.get(0);
				// This is set for every numeric sub-layer, even one without a popup.
				hasSubLayerIds = true; //always true
				if (pinfo != null) {
					if (layerUrl != null && layerUrl.trim().length() != 0) {
						com.esri.core.internal.value.Layer lyr = new com.esri.core.internal.value.Layer(layerUrl);
						PopupInfoUtil.setLayer(pinfo, lyr);
					}
					_popupInfos.put(layerId, pinfo);
				}				
			}
		}
	}
}
