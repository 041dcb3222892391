package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WebMapLoaderTest {

  @Test
  public void loadsTheBaseAndOperationalLayersOfAWebMapIntoAMap() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      WebMap webMap = WebMap.newInstance("aaaa0000000000000000000000000001", new Portal(server.getUrl(), null));
      final List<String> added = new ArrayList<String>();
      // One count per expected layer, whether it is added or fails; a failure is recorded as text,
      // so it breaks the equality below.
      final CountDownLatch done = new CountDownLatch(3);
      JMap map = new JMap();
      map.loadWebMap(webMap, new OnWebMapLoadListener() {
        public MapLoadAction<UserCredentials> onWebMapLoadError(WebMap w, WebMapLayer l, Layer layer, Throwable e,
            UserCredentials c) {
          added.add(l.getTitle() + " failed: " + e);
          done.countDown();
          return null;
        }

        public void onWebMapLayerAdd(WebMap w, WebMapLayer l, Layer layer, UserCredentials c) {
          added.add(layer.getClass().getSimpleName() + " " + layer.getName());
          done.countDown();
        }
      });
      assertTrue(done.await(30, TimeUnit.SECONDS));
      assertEquals("[ArcGISTiledMapServiceLayer SampleWorld_MapServer, ArcGISFeatureLayer Cities, ArcGISFeatureLayer Regions]",
          added.toString());
      // The callbacks and the map's layer list are checked separately, so this waits up to 100 ×
      // 50 ms = 5 s for three layers before each is initialized.
      for (int i = 0; i < 100 && map.getLayers().size() < 3; i++)
        Thread.sleep(50);
      for (Layer layer : map.getLayers())
        ArcGISFeatureLayerTest.initialized(layer);
      assertTrue(map.getLayers().get(0) instanceof ArcGISTiledMapServiceLayer);
    }
  }
}
