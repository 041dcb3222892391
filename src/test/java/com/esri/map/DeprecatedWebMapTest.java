/*
 * Loads a web map item from a Portal on the local server and lets WebMap.initializeMap fill a
 * Swing JMap. It then checks the item's title, the class and name of each of the three layers in
 * order, and the third layer's opacity.
 */
package com.esri.map;

import static org.junit.Assert.assertEquals;

import com.esri.core.portal.Portal;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DeprecatedWebMapTest {

  @Test
  public void initializesAMapWithTheBaseAndOperationalLayersOfAWebMap() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      WebMap webMap = new WebMap("aaaa0000000000000000000000000001", new Portal(server.getUrl(), null));
      JMap map = new JMap();
      webMap.initializeMap(map);
      assertEquals("Western Cities", webMap.getInfo().getTitle());
      // Layers can arrive after initializeMap returns, so the test polls for up to about 10
      // seconds until there are three. The loop below then waits for each layer to initialize
      // before reading its name.
      for (int i = 0; i < 200 && map.getLayers().size() < 3; i++)
        Thread.sleep(50);
      List<String> layers = new ArrayList<String>();
      for (Layer layer : map.getLayers()) {
        ArcGISFeatureLayerTest.initialized(layer);
        layers.add(layer.getClass().getSimpleName() + " " + layer.getName());
      }
      assertEquals("[ArcGISTiledMapServiceLayer SampleWorld_MapServer, ArcGISFeatureLayer Cities, ArcGISFeatureLayer Regions]",
          layers.toString());
      // Index 2 is the Regions feature layer, in the order asserted above.
      assertEquals(0.6f, map.getLayers().get(2).getOpacity(), 0.001f);
    }
  }
}
