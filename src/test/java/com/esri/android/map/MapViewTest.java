package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Android map control under Robolectric, its layers reading the REST replacement server. */
@RunWith(MapTestRunner.class)
public class MapViewTest {

  RestServer server;

  String services;

  MapView map;

  final List<STATUS> mapStatus = new CopyOnWriteArrayList<STATUS>();

  @Before
  public void openMap() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    server = RestServer.start(0, Paths.get("stubs/data"));
    services = server.getUrl() + "/arcgis/rest/services";
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    map = new MapView(activity);
    activity.setContentView(map);
    map.setOnStatusChangedListener((source, status) -> {
      if (source == map) {
        mapStatus.add(status);
      }
    });
  }

  @After
  public void close() {
    server.close();
  }

  /** Plays the platform's part for the GL surface: context made, surface created and sized. */
  void showSurface(int width, int height) {
    map.mapSurface.resume();
    map.mapSurface.onSurfaceCreated(null, null);
    map.mapSurface.onSurfaceChanged(null, width, height);
  }

  /** Runs the main looper until the condition holds (10 s at most). */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  MapView mapWithTiledLayer() throws InterruptedException {
    map.addLayer(new ArcGISTiledMapServiceLayer(services + "/SampleWorld/MapServer"));
    showSurface(400, 300);
    waitFor(() -> mapStatus.contains(STATUS.INITIALIZED));
    return map;
  }

  @Test
  public void tiledLayerInitializesTheMapWithItsExtent() throws Exception {
    mapWithTiledLayer();
    assertTrue(map.isLoaded());
    assertEquals(102100, map.getSpatialReference().getID());
    Envelope extent = new Envelope();
    map.getExtent().queryEnvelope(extent);
    // the service's full extent, fitted into 400 x 300 pixels around its centre
    Point centre = map.getCenter();
    assertEquals((-13914936.35 + -12690421.95) / 2, centre.getX(), 1);
    assertEquals((3763310.63 + 6274861.39) / 2, centre.getY(), 1);
    assertEquals(6274861.39 - 3763310.63, extent.getHeight(), 1);
    assertEquals(map.getResolution() * 400, extent.getWidth(), 1);
    assertTrue(map.getScale() > 0);
  }
}
