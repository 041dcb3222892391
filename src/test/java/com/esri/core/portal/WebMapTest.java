/*
 * Builds WebMap objects in four ways and checks what they read. A map is loaded from a portal item
 * id, from an item viewer URL through an asynchronous callback that either signs in or carries a
 * token, from JSON handed over as a Jackson parser, and from a base map alone. A local RestServer
 * serving stubs/data and an anonymous Portal are set up once for the class and shared by the
 * tests. The JSON tests use neither, except for one base map layer URL built from the server's
 * URL.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.extensions.Activator;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.map.CallbackListener;
import com.esri.stubs.rest.RestServer;

import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebMapTest {

  static final String MAP = "aaaa0000000000000000000000000001";
  static RestServer server;
  static Portal portal;

  @BeforeClass
  public static void start() throws Exception {
    server = RestServer.start(0, Paths.get("stubs/data"), true);
    System.setProperty("javax.net.ssl.trustStore", RestServer.keyStore().toString());
    portal = new Portal(server.getUrl(), null);
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  /**
   * Single quotes are swapped for double quotes so test JSON can be written without escapes, which
   * means no value in it can hold an apostrophe. nextToken is called once so the parser already
   * sits on the opening brace when a fromJson method receives it.
   */
  static JsonParser parser(String json) throws Exception {
    JsonParser parser = new ObjectMapper().getJsonFactory().createJsonParser(json.replace('\'', '"'));
    parser.nextToken();
    return parser;
  }

  @Test
  public void loadsAWebMapFromAPortalItem() throws Exception {
    WebMap map = WebMap.newInstance(MAP, portal);
    assertEquals("2.0", map.getVersion());
    assertEquals("Sample World", map.getBaseMap().getTitle());
    assertEquals("Seattle", map.getBookmarks().get(0).getName());
    WebMapLayer cities = map.getOperationalLayers().get(0);
    assertEquals(2, map.getOperationalLayers().size());
    // The expected URL is built from server.getUrl(), as is the portal URL the layer reports
    // below.
    assertEquals(server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer/0", cities.getUrl());
    // The popup info records the URL of the layer it belongs to.
    assertEquals(cities.getUrl(), cities.getWebMapPopupInfo().getLayerUrl());
    assertEquals("{NAME}", cities.getWebMapPopupInfo().getPopupInfo().getTitle());
    assertEquals(server.getUrl(), cities.getPortalUrl());
    // Opacity is a float compared with zero tolerance, so 0.6f must come back exactly.
    assertEquals(0.6f, map.getOperationalLayers().get(1).getOpacity(), 0);
  }

  /**
   * Runs the callback form of WebMap.newInstance and waits up to 30 seconds. An error passed to
   * onError reaches the caller as the ExecutionException thrown by get.
   */
  static WebMap load(String itemUrl, String user, String password) throws Exception {
    final CompletableFuture<WebMap> loaded = new CompletableFuture<WebMap>();
    WebMap.newInstance(new URL(itemUrl), user, password, new CallbackListener<WebMap>() {
      public void onCallback(WebMap map) {
        loaded.complete(map);
      }

      public void onError(Throwable e) {
        loaded.completeExceptionally(e);
      }
    });
    return loaded.get(30, TimeUnit.SECONDS);
  }

  @Test
  public void loadsAWebMapFromAnItemUrlSigningInOrCarryingAToken() throws Exception {
    Activator.getDefault(); // the plug-in start registers the token modules
    String viewer = server.getUrl() + "/home/webmap/viewer.html?webmap=" + MAP;
    // With a user and password the map is loaded after signing in, and its credentials carry that
    // user name.
    assertEquals("alice", load(viewer, "alice", "alice-pass").getCredentials().getUserName());
    try {
      // A wrong password must reach onError, so get throws ExecutionException; fail only runs if
      // the map loaded anyway.
      load(viewer, "alice", "wrong");
      fail("signed in with a wrong password");
    } catch (ExecutionException expected) {
    }
    // A token is requested straight from the generateToken endpoint with alice's user and
    // password, then read from the token member of the JSON reply. The form passed is a mutable
    // HashMap copy of the Map.of entries.
    String token = new ObjectMapper().readTree(JsonHandler.request(server.getUrl() + "/sharing/rest/generateToken",
        new java.util.HashMap<String, String>(java.util.Map.of("username", "alice", "password", "alice-pass")))).get("token").getTextValue();
    // No user or password is given here: the token and a referer ride on the viewer URL, and the
    // loaded map keeps that same token in its credentials.
    WebMap map = load(viewer + "&token=" + token + "&referer=tests", null, null);
    assertEquals("Western Cities", map.getInfo().getTitle());
    assertEquals(token, map.getCredentials().getToken());
  }

  @Test
  public void loadsAWebMapFromJsonWithItsLayerKinds() throws Exception {
    // The extent is in web Mercator metres (wkid 102100).
    Envelope extent = new Envelope(-13630000, 6030000, -13600000, 6050000);
    WebMap map = WebMap.newInstance(parser("{'operationalLayers':["
        + "{'layerType':'WMS','url':'http://wms.example/wms','mapUrl':'http://wms.example/map','version':'1.3.0',"
        + "'spatialReferences':[3857,4326],'extent':[[-125,32],[-114,49]],'visibleLayers':['roads'],"
        + "'layers':[{'name':'roads','title':'Roads','legendURL':'http://wms.example/legend'}]},"
        + "{'layerType':'KML','url':'http://kml.example/a.kml','visibleFolders':[1,3]},"
        + "{'layerType':'WMTS','templateUrl':'http://wmts.example/{level}','tileInfo':{'spatialReference':{'wkid':3857}}},"
        + "{'featureCollection':{'layers':[{'layerDefinition':{'name':'Notes'},"
        + "'featureSet':{'geometryType':'esriGeometryPoint','features':[{'geometry':{'x':1,'y':2},'attributes':{'A':1}}]},"
        + "'popupInfo':{'title':'{A}'}}]}}],"
        + "'tasks':{'geocoding':{'url':'http://g.example'},'queryTasks':[{'name':'Big','whereClause':'POP > 1'}]},"
        + "'baseMap':{'title':'B','baseMapLayers':[{'layerType':'OpenStreetMap'}]}}"), extent, SpatialReference.create(102100));
    // The initial extent comes back in degrees: -13630000 / 111319.49 metres per degree is about
    // -122.44.
    assertEquals(-122.44, map.getInitExtent().getXMin(), 0.01);
    WebMapLayer wms = map.getOperationalLayers().get(0);
    assertEquals(WebMapLayer.Type.WMS, wms.getType());
    // spatialReferences [3857, 4326] keep their order, so index 1 is 4326.
    assertEquals(4326, wms.getSpatialRefs().get(1).getID());
    // The WMS extent is given as two corner pairs, [xmin, ymin] then [xmax, ymax], so xmin is
    // -125.
    assertEquals(-125, wms.getExtent().getXMin(), 0);
    assertEquals("[roads]", wms.getWmsVisibleLayers().toString());
    assertEquals("http://wms.example/legend", wms.getLayers().get(0).getLegendURL());
    WebMapLayer kml = map.getOperationalLayers().get(1);
    assertEquals(WebMapLayer.Type.KML, kml.getType());
    // visibleFolders [1, 3] comes back as an array, with index 1 holding 3.
    assertEquals(3, kml.getVisibleFolders()[1]);
    WebMapLayer wmts = map.getOperationalLayers().get(2);
    assertEquals(WebMapLayer.Type.WMTS, wmts.getType());
    assertEquals(3857, wmts.getTileInfo().getSpatialReference().getID());
    // The fourth layer has no layerType and is read through its featureCollection member instead.
    WebMapSubLayer notes = map.getOperationalLayers().get(3).getFeatureCollection().getLayers().get(0);
    // layerDefinition is not parsed into fields but kept as its JSON text, written back with
    // double quotes.
    assertEquals("{\"name\":\"Notes\"}", notes.getLayerDefinition());
    // The single feature in the featureSet becomes one graphic.
    assertEquals(1, notes.getFeatureSet().getGraphics().length);
    assertEquals("{A}", notes.getWebMapPopupInfo().getPopupInfo().getTitle());
    // An OpenStreetMap base layer has no url in the JSON, and getUrl reports the string
    // OpenStreetMap in its place.
    assertEquals("OpenStreetMap", map.getBaseMap().getBaseMapLayers().get(0).getUrl());
    // Predefined queries are read from tasks.queryTasks.
    assertEquals("POP > 1", map.getPredefinedQueries().get(0).getWhereClause());
    // FeatureCollection.fromJson also works on its own, outside a web map.
    FeatureCollection item = FeatureCollection.fromJson(parser("{'layers':[{'layerDefinition':{'name':'X'}}]}"));
    assertEquals("{\"name\":\"X\"}", item.getLayers().get(0).getLayerDefinition());
  }

  @Test
  public void startsAnEmptyWebMapFromABaseMap() throws Exception {
    // The base map layer's title is empty here.
    BaseMap baseMap = BaseMap.fromJson(parser("{'title':'Topo','baseMapLayers':[{'url':'" + server.getUrl()
        + "/arcgis/rest/services/SampleWorld/MapServer','title':''}]}"));
    Envelope extent = new Envelope(-13630000, 6030000, -13600000, 6050000);
    WebMap map = WebMap.newInstance(baseMap, extent, SpatialReference.create(3857));
    // That empty layer title comes back as the base map's title, Topo.
    assertEquals("Topo", map.getBaseMap().getBaseMapLayers().get(0).getTitle());
    // A map built from a base map alone has no operational layers, and reports null rather than an
    // empty list.
    assertNull(map.getOperationalLayers());
    // These values are in degrees again. ymin 6030000 m is latitude 2·atan(e^(6030000/6378137)) −
    // 90° ≈ 47.56, and xmax -13600000 / 111319.49 ≈ -122.17.
    assertEquals(47.6, map.getInitExtent().getYMin(), 0.1);
    assertTrue(map.getInitExtent().getXMax() < -122);
  }
}
