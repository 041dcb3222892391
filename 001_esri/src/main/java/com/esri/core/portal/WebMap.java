package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.action.TaskExecutor;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Bookmark;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.WebMapQuery;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import com.macrovision.flexlm.AuthToken;
import com.macrovision.flexlm.Authorization;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.RejectedExecutionException;

/**
 * A web map read from JSON holds a base map, operational layers, bookmarks and predefined queries.
 * The extent lives on the PortalItem, and the factory methods that take an extent project it to
 * WGS84 (4326) first.
 */
public class WebMap {
  PortalItem _portalItem;
  BaseMap _baseMap;
  List<WebMapLayer> _opLayers;
  List<Bookmark> _bookmarks;
  /**
   * Holds a top-level "layers" array. When it is empty, fromJson fills operational layer details
   * from each layer's own item instead.
   */
  List<WebMapLayer> _layers;
  List<WebMapQuery> _queryTasks;
  String _version;

  WebMap() {
  }

  /**
   * Used when the JSON is supplied directly rather than fetched from the item.
   */
  protected WebMap(JsonParser parser, PortalItem item) throws Exception {
    _portalItem = item;
    fromJson(parser);
  }

  protected WebMap(PortalItem item) throws Exception {
    _portalItem = item;
    // Fetches the item's data and parses it. A null parser leaves every list null.
    JsonParser jason = item.fetchData();
    fromJson(jason);
  }

  /**
   * Get associated information
   *
   * @return PortalItem
   */
  public PortalItem getInfo() {
    return _portalItem;
  }

  /**
   * Get BaseMap
   *
   * @return BaseMap
   */
  public BaseMap getBaseMap() {
    return _baseMap;
  }

  /**
   * Get operational layers
   *
   * @return Operational layers
   */
  public List<WebMapLayer> getOperationalLayers() {
    return _opLayers;
  }

  /**
   * Get bookmarks
   *
   * @return WebMapBookmark
   */
  public List<Bookmark> getBookmarks() {
    return _bookmarks;
  }

  /**
   * Get predefined queries
   *
   * @return WebMapQuery
   */
  public List<WebMapQuery> getPredefinedQueries() {
    return _queryTasks;
  }

  /**
   * Get the version of the web map instance.
   * @return The version of the web map instance.
   */
  public String getVersion() {
    return _version;
  }

  /**
   * Get WebMap by URL
   *
   * <p>
   * Return a WebMap instance from the specified URL. The specified callback is
   * used to get the completed query result.
   *
   * <p>
   * <b>Error</b><br>
   *
   * A PortalException will be passed to the onError() callback
   * method of the CallbackListener if the services fails or the
   * URL is invalid.<br>
   *
   * @param itemIdURL A URL that pointing to a WebMap.
   * @param username username to log in if the WebMap requires an authentication
   * @param password user password
   * @param callbackListener The CallbackListener that listens to the response.
   */
  public static void newInstance(URL itemIdURL, String username, String password, final CallbackListener<WebMap> callbackListener) {
    try {
      // If the executor rejects the task, the exception is swallowed and the callback is never
      // invoked.
      TaskExecutor.service.execute(new Runnable() {
        @Override
        public void run() {
          try {
            String[] itemId = new String[1];
            String itemURL = itemIdURL.toString();
            // Percent-encoded '=' and '?' are decoded so the contains checks and getParamValue
            // below see plain query syntax. Example: item.html%3Fid%3Dabc becomes
            // item.html?id=abc. Only one letter case of each code is replaced.
            if (itemURL.contains("%3D")) {
              itemURL = itemURL.replace("%3D", "=");
            } else if (itemURL.contains("%3d")) {
              itemURL = itemURL.replace("%3d", "=");
            }

            if (itemURL.contains("%3F")) {
              itemURL = itemURL.replace("%3F", "?");
            } else if (itemURL.contains("%3f")) {
              itemURL = itemURL.replace("%3f", "?");
            }

            String token = null;
            if (itemURL.contains("token=")) {
              token = getParamValue(itemURL, "token=");
            }

            UserCredentials userCredentials = null;
            // A token in the URL takes precedence over username and password. With neither,
            // userCredentials stays null.
            if (token == null) {
              if (username != null && !username.equals("") && password != null && !password.equals("")){
                userCredentials = new UserCredentials();
                userCredentials.setUserAccount(username, password);
              }
            } else {
              userCredentials = new UserCredentials();
              String referer = getParamValue(itemURL, "referer=");
              // The token is built from the whole URL by Authorization.requestToken, and the
              // referer is taken from the same query.
              AuthToken authToken = (AuthToken) Authorization.requestToken(Authorization.Module.FROM_URL, itemURL).get();
              userCredentials.setUserToken(authToken.getToken(), referer);
            }

            // Query parameters are tried before path forms. The path forms take everything after
            // the items/ segment up to the first '?'. If nothing matches, itemId stays null and is
            // passed to fetchItem unchanged.
            if (itemURL.contains("?id=")) {
              itemId[0] = getParamValue(itemURL, "id=");
            } else if (itemURL.contains("?webmap=")) {
              itemId[0] = getParamValue(itemURL, "webmap=");
            } else if (itemURL.contains("?services=")) {
              itemId[0] = getParamValue(itemURL, "services=");
            } else if (itemURL.contains("/sharing/content/items/")) {
              String itemIdFragment = "/sharing/content/items/";
              itemId[0] = itemURL.substring(itemURL.indexOf(itemIdFragment) + itemIdFragment.length());
              if (itemId[0] != null && itemId[0].contains("?")) {
                itemId[0] = itemId[0].substring(0, itemId[0].indexOf("?"));
              }
            } else if (itemURL.contains("/sharing/rest/content/items/")) {
              String itemIdFragment = "/sharing/rest/content/items/";
              itemId[0] = itemURL.substring(itemURL.indexOf(itemIdFragment) + itemIdFragment.length());
              if (itemId[0] != null && itemId[0].contains("?")) {
                itemId[0] = itemId[0].substring(0, itemId[0].indexOf("?"));
              }
            }

            Portal portal = new Portal(itemIdURL.getProtocol() + "://" + itemIdURL.getAuthority(), userCredentials);
            PortalItem item = PortalItem.fetchItem(portal, itemId[0]);

            // A missing item gives onCallback(null), not onError.
            WebMap webMap = null == item ? null : new WebMap(item);
            callbackListener.onCallback(webMap);
          } catch (Throwable t) {
            callbackListener.onError(t);
          }
        }
      });

    } catch (RejectedExecutionException rejected) {
    }
  }

  /**
   * Get WebMap.
   *
   * <p>The PortalListener callback is used to get the completed query result.
   *
   * <p>
   * <b>Error</b><br>
   * A PortalException will be passed to the onError() callback
   * method of the PortalListener if the portal connection fails or the
   * WebMap is invalid.<br>
   *
   * @param itemId id of the web map item.
   * @param portal The Portal associated with this web map item.
   * @param callbackListener The CallbackListener that listens to the response.
   */
  public static void newInstance(final String itemId, final Portal portal, final CallbackListener<WebMap> callbackListener){
    try {
      // As above, a rejected task means the callback is never invoked.
      TaskExecutor.service.execute(new Runnable() {
        @Override
        public void run() {
          try {
            PortalItem item = PortalItem.fetchItem(portal, itemId);
            WebMap webMap = null == item ? null : new WebMap(item);

            callbackListener.onCallback(webMap);
          } catch (Throwable t) {
            callbackListener.onError(t);
          }
        }
      });
    } catch (RejectedExecutionException rejected){
    }
  }

  /**
   * Get the WebMap.
   *
   * @param itemId id of the web map item.
   * @param portal The Portal associated with this web map item.
   * @return the WebMap
   * @throws Exception
   */
  public static WebMap newInstance(String itemId, Portal portal) throws Exception{
    // Synchronous form: a null item gives null rather than an exception.
    PortalItem item = PortalItem.fetchItem(portal, itemId);
    return item == null ? null : new WebMap(item);
  }

  /**
   * Get a webmap instance from the specified json and location information. Json
   * is not required to the one downloaded from server.The valid data must be in the
   * following format.
   *  {"baseMap":{},
   *   "operationalLayers":[]
   *   ......
   * }
   * @param parser the json.
   * @param extent the initial extent.
   * @param sr the spatial reference .
   * @return a webmap
   * @throws Exception
   *
   */
  public static WebMap newInstance(JsonParser parser, Envelope extent, SpatialReference sr) throws Exception {
    if (parser == null)
      return null;

    // A PortalItem with a null portal makes fromJson skip the operational-layer fill step, which
    // needs a portal to fetch items.
    PortalItem pItem = new PortalItem(null);
    // The extent is used unchanged when sr is null or is already 4326.
    Envelope projectedEnvelope = extent;
    // Project the envelope to WGS84.
    if (extent != null && sr != null && sr.getID() != 4326) {
      projectedEnvelope = (Envelope) GeometryEngine.project(extent, sr, SpatialReference.create(4326));
    }
    pItem.extent = projectedEnvelope;
    return new WebMap(parser, pItem);
  }

  /**
   * Get an empty webmap with the specified base map, initial extent and location
   * information.
   * @param baseMap the base map of the WebMap.
   * @param initialExtent the initial extent
   * @param initialExtentSR the spatial reference of the extent.
   * @return a WebMap
   *
   */
  public static WebMap newInstance(BaseMap baseMap, Envelope initialExtent, SpatialReference initialExtentSR) {
    if (baseMap == null)
      return null;
    WebMap webMap = new WebMap();
    webMap._baseMap = baseMap;
    // WebMap will assume that the extent is in WGS84.
    Envelope projectedEnvelope = initialExtent;
    // Empty envelopes are not projected and are stored as given.
    if (initialExtent != null && !initialExtent.isEmpty() && initialExtentSR != null
        && initialExtentSR.getID() != 4326) {
      projectedEnvelope = (Envelope) GeometryEngine.project(initialExtent, initialExtentSR,
          SpatialReference.create(4326));
    }
    PortalItem item = new PortalItem(null);
    item.extent = projectedEnvelope;
    webMap._portalItem = item;
    return webMap;
  }

  /**
   * Returns the value of param from the single query string, or null when the URL does not split
   * into exactly two parts on '?'. Pairs are matched by substring, and the last match wins.
   * Example: "h/x?id=abc&token=t1" with "token=" gives "t1".
   */
  static String getParamValue(String originalUrl, String param) {
    StringTokenizer tokenizer = new StringTokenizer(originalUrl, "?");
    int size = tokenizer.countTokens();
    String paramValue = null;
    if (size == 2) {
      tokenizer.nextToken();
      String params = tokenizer.nextToken();
      // An encoded '&' is decoded so that encoded pairs split as well.
      if (params.contains("%26")) {
        params = params.replace("%26", "&");
      }
      if (params.contains("&")) {
        StringTokenizer tokenParams = new StringTokenizer(params, "&");
        while (tokenParams.hasMoreTokens()) {
          String p = tokenParams.nextToken();
          if (p.contains(param)) {
            paramValue = p.substring(p.indexOf("=") + 1, p.length());
          }
        }
      } else if (params.contains(param)) {
        paramValue = params.substring(params.indexOf("=") + 1, params.length());
      }
    }
    return paramValue;
  }

  private void fromJson(JsonParser parser) throws Exception {
    if (parser == null)
      return;
    // This feature stays enabled on the passed parser.
    parser.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
    // The parser must already be on the opening brace. Each pass reads a field name and then its
    // value, and a null or blank name ends parsing.
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String attrName = parser.getCurrentName();
      parser.nextToken();
      if (attrName == null || attrName.trim().length() == 0)
        break;
      if ("operationalLayers".equals(attrName)) {
        _opLayers = new ArrayList<WebMapLayer>();
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            WebMapLayer wmLayer = WebMapLayer.fromJson(parser);
            _opLayers.add(wmLayer);
          }
        }
      } else if ("layers".equals(attrName)) {
        _layers = new ArrayList<WebMapLayer>();
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            WebMapLayer wmLayer = WebMapLayer.fromJson(parser);
            _layers.add(wmLayer);
          }
        }
      } else if ("baseMap".equals(attrName)) {
        _baseMap = BaseMap.fromJson(parser);
      } else if ("version".equals(attrName)) {
        _version = parser.getText();
      } else if ("tasks".equals(attrName)) {
        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
          while (parser.nextToken() != JsonToken.END_OBJECT) {
            attrName = parser.getCurrentName();
            parser.nextToken();
            if ("queryTasks".equals(attrName)) {
              _queryTasks = new ArrayList<WebMapQuery>();
              if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                  WebMapQuery webMapQuery = WebMapQuery.fromJson(parser);
                  _queryTasks.add(webMapQuery);
                }
              }
            } else {
              parser.skipChildren();
            }
          }
        }
      } else if ("bookmarks".equals(attrName)) {
        _bookmarks = new ArrayList<Bookmark>();
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            Bookmark macroFenceWebMapBookmark = Bookmark.fromJson(parser);
            _bookmarks.add(macroFenceWebMapBookmark);
          }
        }
      } else {
        // Unknown fields are skipped whole, so the next nextToken lands on a field name.
        parser.skipChildren();
      }
    }

    // Each layer keeps the URL of the portal it came from, where its Bing key is looked up.
    if (_portalItem != null && _portalItem.portal != null) {
      List<WebMapLayer> all = new ArrayList<WebMapLayer>();
      if (_opLayers != null) all.addAll(_opLayers);
      if (_baseMap != null) all.addAll(_baseMap._baseMapLayers);
      for (WebMapLayer layer : all)
        if (layer != null) layer._portalUrl = _portalItem.portal.getUrl();
    }

    // Need to update layer definitions, popup info, etc.
    HashMap<String, WebMap> webMapsByItemId = new HashMap<String, WebMap>();
    // The fill step below needs operational layers and a portal to fetch from.
    if (_opLayers == null || _portalItem == null || _portalItem.portal == null)
      return;

    for (WebMapLayer opLyr : _opLayers) {
      // Only need to do this if relying on operational layers for this info.
      if ((_layers == null || _layers.isEmpty()) && opLyr != null && opLyr._itemId != null
          && opLyr._itemId.trim().length() > 0 && !webMapsByItemId.containsKey(opLyr._itemId)) {
        // Each item id is fetched once, synchronously and recursively through newInstance. A
        // failed fetch is printed, and that layer is left as parsed.
        WebMap opWebMap = null;
        try {
          opWebMap = newInstance(opLyr._itemId, _portalItem.portal);
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (opWebMap != null)
          webMapsByItemId.put(opLyr._itemId, opWebMap);
      }
    }

    if (webMapsByItemId.isEmpty()){
      return;
    }

    for (WebMapLayer opLyr : _opLayers) {
      if (opLyr._itemId == null || opLyr._itemId.trim().length() == 0)
        continue;
      WebMap opWebMap = webMapsByItemId.get(opLyr._itemId);
      if (opWebMap != null) {
        String opLyrUrl = opLyr.getUrl();
        if (opWebMap._layers != null && opLyrUrl != null) {
          // A URL containing /MapServer with no layer index, e.g. .../MapServer, is a map service
          // and takes popup infos from all fetched layers. A URL like .../MapServer/3, or any
          // other URL, is matched to the fetched layer whose _id ends it.
          if (opLyrUrl.contains("/MapServer") && !opLyrUrl.matches(".+/MapServer/\\d+.*")) {
            // Map Service...fill opLyr._popupInfos from opWebMap._layers
            if (opLyr._popupInfos == null || opLyr._popupInfos.isEmpty())
              opLyr.updatePopupInfos(opWebMap._layers);
          } else {
            // Feature Layer...copy from matching opWebMap._layers item
            for (WebMapLayer lyr : opWebMap._layers) {
              if (lyr == null || lyr._id == null || !opLyrUrl.endsWith("/" + lyr._id))
                continue;
              // Only fields that are still null or empty are copied, so values from this web map's
              // own JSON win.
              if (opLyr._layerDefinitions == null || opLyr._layerDefinitions.isEmpty())
                opLyr._layerDefinitions = lyr._layerDefinitions;
              // Copy the layer definition if it is not present
              if (opLyr._layerDefinitionOverride == null)
                opLyr._layerDefinitionOverride = lyr._layerDefinitionOverride;
              if (opLyr._popupInfos == null || opLyr._popupInfos.isEmpty())
                opLyr._popupInfos = lyr._popupInfos;
            }
          }
        }
      }
    }
  }


    /**
     * Get the UserCredentials of the Portal associated with this WebMap.
     *
     * @return The UserCredentials of the Portal associated with this WebMap.
     */
	public UserCredentials getCredentials(){
        if (_portalItem != null && _portalItem.portal != null){
            return _portalItem.portal.getCredentials();
        }else{
            return null;
        }
    }

  /**
   * Get the initial extent of the web map.
   * @return The initial extent of the web map.
   */
  public Envelope getInitExtent(){
    // Null when no PortalItem was set.
    if (_portalItem == null){
      return null;
    }
    return _portalItem.getExtent();
  }
}
