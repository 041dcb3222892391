/*
 * Opens a portal web map in the map control against the local REST server, with system properties
 * sending KML, Bing and OpenStreetMap requests there too. A listener records each layer as it is
 * added. It answers the load error of the secured layer with credentials, so that layer opens
 * after all. The test waits for every layer to initialize, then checks the layers' types and
 * order, the credentials used, the CSV layer's projection and the KML layer's content. It also
 * checks that tiles and images come back from the local server.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.esri.android.HttpClientTestRunner;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A portal web map opening in the Android MapView, against the REST replacement server. */
@RunWith(HttpClientTestRunner.class)
public class WebMapLoadTaskTest {

  @Test
  public void webMapOpensWithEachLayerTypeAndTheSecuredOneAfterCredentials() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      System.setProperty("esri.kml.url", server.getUrl() + "/sharing/kml");
      System.setProperty("esri.bing.url", server.getUrl() + "/REST/V1/Imagery/Metadata/");
      System.setProperty("esri.osm.url", server.getUrl() + "/osm");
      // The web map item is read from the portal on the local server, with no credentials given up
      // front.
      WebMap webMap = WebMap.newInstance("aaaa0000000000000000000000000007", new Portal(server.getUrl(), null));
      final List<String> refused = new CopyOnWriteArrayList<String>();
      final List<Layer> added = new CopyOnWriteArrayList<Layer>();
      OnWebMapLoadListener listener = new OnWebMapLoadListener() {
        // Returning the credentials with the continue action makes the refused layer open again
        // with them.
        public MapLoadAction<UserCredentials> onWebMapLoadError(MapView view, WebMap map, WebMapLayer webMapLayer,
            Layer layer, Throwable error, UserCredentials credentials) {
          refused.add(webMapLayer.getTitle());
          UserCredentials alice = new UserCredentials();
          alice.setUserAccount("alice", "alice-pass");
          return new MapLoadAction<UserCredentials>(MapLoadAction.Action.CONTINUE_OPEN_WITH_THE_PARAMETER, alice);
        }

        public void onWebMapLayerAdd(MapView view, WebMap map, WebMapLayer webMapLayer, Layer layer,
            UserCredentials credentials) {
          added.add(layer);
        }
      };
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      MapView map = new MapView(activity, webMap, "sample-bing-key", listener);
      activity.setContentView(map);
      MapViewTest.showSurface(map, 400, 300);
      // Ten layers in all, but only the first nine are also required in added, for the reason
      // given below.
      MapViewTest.waitFor(() -> map.getLayers().length == 10
          && added.containsAll(Arrays.asList(map.getLayers()).subList(0, 9)));

      List<String> layers = new ArrayList<String>();
      for (Layer layer : map.getLayers()) {
        // Each layer is waited for before its title is read, as layers initialize on their own.
        MapViewTest.waitFor(layer::isInitialized);
        layers.add(layer.getClass().getSimpleName() + " " + layer.getTitle());
      }
      assertEquals("[ArcGISTiledMapServiceLayer SampleWorld_MapServer, OpenStreetMapLayer OpenStreetMap, BingMapsLayer BingMapsRoad, "
          + "ArcGISDynamicMapServiceLayer Private, ArcGISImageServiceLayer Sample World image, ArcGISFeatureLayer Regions, "
          + "KMLLayer Placemarks, WMSLayer Sample World WMS, CSVLayer Cities CSV, GroupLayer Notes]", layers.toString());
      assertEquals("[Private]", refused.toString());
      assertEquals(102100, map.getSpatialReference().getID());
      // Layer 3 is the Private one, which now holds the credentials the listener returned.
      assertEquals("alice", map.getLayer(3).getCredentials().getUserName());
      // each layer but the feature collection's group (it has no web map loader) is reported once;
      // the CSV layer, read before it joined, has its points in the map's spatial reference
      assertEquals(9, added.size());
      GraphicsLayer csv = (GraphicsLayer) map.getLayer(8);
      assertEquals(3, csv.getNumberOfGraphics());
      Point seattle = (Point) csv.getGraphic(csv.getGraphicIDs()[0]).getGeometry();
      // Longitude -122.33 and latitude 47.61, projected into the map's reference before comparing.
      assertEquals(GeometryEngine.project(-122.33, 47.61, map.getSpatialReference()).getX(), seattle.getX(), 1e-6);
      // Layer 6, the KML layer, is a group whose first sub-layer is a feature layer.
      assertTrue(((GroupLayer) map.getLayer(6)).getLayers()[0] instanceof ArcGISFeatureLayer);
      // OpenStreetMap and Bing tiles and a WMS map image come from the replacement
      assertEquals('P', ((TiledServiceLayer) map.getLayer(1)).getTile(1, 0, 0)[1]);
      assertEquals('P', ((TiledServiceLayer) map.getLayer(2)).getTile(1, 0, 0)[1]);
      // 200 × 100 pixels over roughly the sample service's full extent.
      assertEquals('P', ((DynamicLayer) map.getLayer(7)).getImage(200, 100,
          new Envelope(-13914936, 3763310, -12690421, 6274861))[1]);
    }
  }
}
