/*
 * Exercises the map control under Robolectric against a local REST server that serves files from
 * stubs/data. Each test gets an activity holding a fresh map. It plays the GL surface's lifecycle
 * by hand through showSurface, then polls with waitFor, which idles the main looper, until layers
 * have loaded. Statuses the map reports about itself collect in mapStatus. The tests cover extent
 * fitting, API and gesture navigation, screen and map conversion, graphics, image and tile
 * requests, geocoded markers and callouts across zooms. Other map tests reuse showSurface and
 * waitFor.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import com.esri.android.HttpClientTestRunner;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISImageServiceLayer;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.event.OnZoomListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.ags.geocode.GeocodeHelper;
import com.esri.core.tasks.geocode.Locator;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;
import com.esri.stubs.rest.RestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The Android map control under Robolectric, its layers reading the REST replacement server. */
@RunWith(HttpClientTestRunner.class)
public class MapViewTest {

  /**
   * Started anew for each test, and closed in close.
   */
  RestServer server;

  /**
   * Base URL of the server's service directory; layer URLs are built under it.
   */
  String services;

  MapView map;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A thread-safe list, so statuses added from another thread don't conflict with waitFor's reads.
   */
  final List<STATUS> mapStatus = new CopyOnWriteArrayList<STATUS>();

  @Before
  public void openMap() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    // Port 0 lets the server take a free port, and the URL is read back from the server.
    server = RestServer.start(0, Paths.get("stubs/data"));
    services = server.getUrl() + "/arcgis/rest/services";
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    map = new MapView(activity);
    activity.setContentView(map);
    // Layers can report their own statuses through this listener too, and only those about the map
    // itself are kept.
    map.setOnStatusChangedListener((source, status) -> {
      if (source == map) {
        mapStatus.add(status);
      }
    });
  }

  @After
  public void close() {
    map.recycle();
    server.close();
  }

  /** Plays the platform's part for the map's GL surface: context made, surface created and sized. */
  public static void showSurface(MapView map, int width, int height) {
    // Same order as on a device: resume, then the surface is created, and only then sized. The GL
    // and config arguments are null because no real GL context exists here.
    map.mapSurface.resume();
    map.mapSurface.onSurfaceCreated(null, null);
    map.mapSurface.onSurfaceChanged(null, width, height);
  }

  /** Runs the main looper until the condition holds (10 s at most). */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // 200 rounds of 50 ms make the 10 s. Each round idles the main looper so work posted there can
    // run.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // Checked once more after the loop, so a condition that never held fails here.
    assertTrue("timed out", condition.getAsBoolean());
  }

  MapView mapWithTiledLayer() throws InterruptedException {
    map.addLayer(new ArcGISTiledMapServiceLayer(services + "/SampleWorld/MapServer"));
    showSurface(map, 400, 300);
    // Waits for the map's own INITIALIZED status, so callers read an extent and resolution already
    // set.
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

  @Test
  public void apiZoomAndPanMoveTheView() throws Exception {
    mapWithTiledLayer();
    Point centre = map.getCenter();
    double resolution = map.getResolution();
    double scale = map.getScale();
    // Zooms about the current centre, so only the resolution changes, and the scale shrinks by the
    // same factor of 4.
    map.zoomToResolution(centre, resolution / 4);
    assertEquals(resolution / 4, map.getResolution(), 1e-6);
    assertEquals(scale / 4, map.getScale(), scale * 1e-6);
    Point east = new Point(centre.getX() + 100000, centre.getY() - 50000);
    map.centerAt(east, false);
    assertEquals(east.getX(), map.getCenter().getX(), 1e-3);
    assertEquals(east.getY(), map.getCenter().getY(), 1e-3);
    Envelope extent = new Envelope();
    map.getExtent().queryEnvelope(extent);
    assertEquals(400 * resolution / 4, extent.getWidth(), 1);
    // the first frame of a fling pans by the full velocity step, once
    map.new FlingAnimation(10, 0).applyTransformation(0f, null);
    assertEquals(10 * resolution / 4, Math.abs(map.getCenter().getX() - east.getX()), 1e-3);
  }

  @Test
  public void dragAndPinchGesturesPanAndZoom() throws Exception {
    mapWithTiledLayer();
    Point centre = map.getCenter();
    double resolution = map.getResolution();
    // a finger drags the map 60 pixels to the right: the view moves west
    long t = android.os.SystemClock.uptimeMillis();
    touch(t, MotionEvent.ACTION_DOWN, 200, 150);
    for (int x = 210; x <= 260; x += 10) {
      touch(t + x, MotionEvent.ACTION_MOVE, x, 150);
    }
    touch(t + 300, MotionEvent.ACTION_UP, 260, 150);
    assertTrue(map.getCenter().getX() < centre.getX() - 30 * resolution);
    // Within one pixel, as the drag is purely horizontal.
    assertEquals(centre.getY(), map.getCenter().getY(), resolution);
    // two fingers spread apart: the map zooms in about their middle
    Point middle = map.toMapPoint(200, 150);
    t += 1000;
    // The first finger goes down alone at 150. The second joins at 250, with pointer index 1
    // encoded in the action.
    pinch(t, t, MotionEvent.ACTION_DOWN, 150, 250);
    pinch(t, t + 1, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 250);
    // Each step moves both fingers 10 pixels outward, ending at 100 and 300. The spread grows from
    // 100 to 200 pixels, a factor of 2, while the assert asks only for a factor of 0.8.
    for (int step = 1; step <= 5; step++) {
      pinch(t, t + 200 + 10 * step, MotionEvent.ACTION_MOVE, 150 - 10 * step, 250 + 10 * step);
    }
    pinch(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
    assertTrue(map.getResolution() < resolution * 0.8);
    Point middleAfter = map.toMapPoint(200, 150);
    assertEquals(middle.getX(), middleAfter.getX(), resolution);
    assertEquals(middle.getY(), middleAfter.getY(), resolution);
  }

  void touch(long time, int action, float x, float y) {
    // Down time and event time are equal, and the meta state is 0.
    map.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
  }

  /** Two fingers on the horizontal line y = 150, at x0 and x1. */
  void pinch(long down, long time, int action, float x0, float x1) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
    float[] xs = { x0, x1 };
    for (int i = 0; i < 2; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xs[i];
      coords[i].y = 150;
    }
    // ACTION_DOWN carries only the first finger; every later event carries both.
    int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
    // After the two arrays come meta and button state 0, x and y precision 1, then device, edge
    // flags, source and flags, all 0.
    map.dispatchTouchEvent(MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void screenAndMapPointsRoundTrip() throws Exception {
    mapWithTiledLayer();
    map.setRotationAngle(30);
    Point mapPoint = map.toMapPoint(new Point(120, 45));
    Point screen = map.toScreenPoint(mapPoint);
    assertEquals(120, screen.getX(), 1e-3);
    assertEquals(45, screen.getY(), 1e-3);
    // 200, 150 is the centre of the 400 × 300 view, so it maps to the map centre at any rotation.
    Point middle = map.toMapPoint(200, 150);
    assertEquals(map.getCenter().getX(), middle.getX(), map.getResolution());
    assertEquals(map.getCenter().getY(), middle.getY(), map.getResolution());
    // an animated turn from 350 to 10 degrees goes the short way, by 20
    assertEquals(20, map.new RotateCenterAnimation(middle, middle, 350, 10, null).rotationDelta, 1e-9);
  }

  @Test
  public void graphicsAreAddedUpdatedRemovedAndHit() throws Exception {
    mapWithTiledLayer();
    GraphicsLayer graphics = new GraphicsLayer();
    map.addLayer(graphics);
    Point centre = map.getCenter();
    SimpleMarkerSymbol red = new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.Style.CIRCLE);
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("NAME", "centre");
    int id = graphics.addGraphic(new Graphic(centre, red, attributes));
    int other = graphics.addGraphic(new Graphic(map.toMapPoint(20, 20), red));
    assertEquals(2, graphics.getNumberOfGraphics());
    assertEquals("centre", graphics.getGraphic(id).getAttributeValue("NAME"));
    // a tap at the screen centre finds the graphic there, not the one in the corner
    assertArrayEquals(new int[] { id }, graphics.getGraphicIDs(200, 150, 5));
    // moved to the corner, it is hit there with the other one
    graphics.updateGraphic(id, map.toMapPoint(22, 20));
    attributes.put("NAME", "corner");
    // The same map is changed and passed in again, so the graphic gets the new NAME.
    graphics.updateGraphic(id, attributes);
    assertEquals(0, graphics.getGraphicIDs(200, 150, 5).length);
    int[] hit = graphics.getGraphicIDs(20, 20, 5);
    // Sorted because the order of the hit ids is not what is checked.
    Arrays.sort(hit);
    assertArrayEquals(new int[] { Math.min(id, other), Math.max(id, other) }, hit);
    assertEquals("corner", graphics.getGraphic(id).getAttributeValue("NAME"));
    graphics.removeGraphic(other);
    assertArrayEquals(new int[] { id }, graphics.getGraphicIDs(20, 20, 5));
    assertEquals(1, graphics.getNumberOfGraphics());
  }

  /** Each id that addGraphics returns is that of the graphic at the same position, also after a null one. */
  @Test
  public void addGraphicsReturnsTheIdsInTheOrderOfTheGraphics() throws Exception {
    GraphicsLayer graphics = new GraphicsLayer();
    int[] ids = graphics.addGraphics(new Graphic[] { null, new Graphic(new Point(1, 2), null) });
    assertEquals(1, ((Point) graphics.getGraphic(ids[1]).getGeometry()).getX(), 0);
  }

  @Test
  public void dynamicAndImageLayersAskTheirServicesForTheMapExtent() throws Exception {
    mapWithTiledLayer();
    final List<Object[]> images = new CopyOnWriteArrayList<Object[]>();
    // Each subclass lets the real request run, then records the extent it asked for and decodes
    // the bytes returned.
    map.addLayer(new ArcGISDynamicMapServiceLayer(services + "/SampleWorld/MapServer") {
      @Override
      protected byte[] getImage(int width, int height, Envelope extent) throws Exception {
        byte[] image = super.getImage(width, height, extent);
        images.add(new Object[] { "map", extent, BitmapFactory.decodeByteArray(image, 0, image.length) });
        return image;
      }
    });
    map.addLayer(new ArcGISImageServiceLayer(services + "/SampleWorld/ImageServer", null) {
      @Override
      protected byte[] getImage(int width, int height, Envelope extent) throws Exception {
        byte[] image = super.getImage(width, height, extent);
        images.add(new Object[] { "image", extent, BitmapFactory.decodeByteArray(image, 0, image.length) });
        return image;
      }
    });
    // One image from each layer. The list is thread-safe because getImage may run on another
    // thread.
    waitFor(() -> images.size() == 2);
    Envelope view = new Envelope();
    map.getExtent().queryEnvelope(view);
    for (Object[] image : images) {
      Envelope asked = (Envelope) image[1];
      // Only the request's top-left corner is compared with the view's.
      assertEquals(view.getXMin(), asked.getXMin(), 1e-3);
      assertEquals(view.getYMax(), asked.getYMax(), 1e-3);
      // the service answered with a picture of the map's size
      Bitmap picture = (Bitmap) image[2];
      assertEquals(image[0] + " width", 400, picture.getWidth());
      assertEquals(image[0] + " height", 300, picture.getHeight());
    }
  }

  @Test
  public void geocodeHelperPutsAMarkerAtTheAddress() throws Exception {
    mapWithTiledLayer();
    Locator locator = Locator.createOnlineLocator(services + "/World/GeocodeServer");
    List<LocatorGeocodeResult> found = GeocodeHelper.showLocation("100 Main St Salem", locator, map, null, 1, null).get();
    // Checked for null first, as the marker layer may not exist before the first marker.
    waitFor(() -> map.markerLayer != null && map.markerLayer.getNumberOfGraphics() == 1);
    Point location = found.get(0).getLocation();
    // The geocoder's location is in WGS 84 (4326) and the map is in 102100, so it is projected
    // before comparing.
    Point projected = (Point) GeometryEngine.project(location, SpatialReference.create(4326), map.getSpatialReference());
    Graphic marker = map.markerLayer.getGraphic(map.markerLayer.getGraphicIDs()[0]);
    assertEquals(found.get(0).getAddress(), marker.getAttributeValue("title"));
    assertEquals(projected.getX(), ((Point) marker.getGeometry()).getX(), 1e-3);
    assertEquals(projected.getY(), ((Point) marker.getGeometry()).getY(), 1e-3);
    // after removeAll a new marker is put on a layer of the map again
    map.removeAll();
    // The call takes y before x.
    map.addMarkerGraphic(location.getY(), location.getX(), "again", null, null, null, false, 0);
    assertTrue(Arrays.asList(map.getLayers()).contains(map.markerLayer));
  }

  @Test
  public void openStreetMapLayerReadsTheTileServerOfTheSetting() throws Exception {
    // Points the layer's tile requests at the local server's /osm path. The property stays set for
    // the rest of the JVM.
    System.setProperty("esri.osm.url", server.getUrl() + "/osm");
    final List<Bitmap> tiles = new CopyOnWriteArrayList<Bitmap>();
    OpenStreetMapLayer osm = new OpenStreetMapLayer() {
      @Override
      protected byte[] getTile(int level, int col, int row) throws Exception {
        byte[] tile = super.getTile(level, col, row);
        // Decoded to check that each tile is a real image, and to measure its size.
        tiles.add(BitmapFactory.decodeByteArray(tile, 0, tile.length));
        return tile;
      }
    };
    map.addLayer(osm);
    showSurface(map, 400, 300);
    waitFor(() -> mapStatus.contains(STATUS.INITIALIZED) && !tiles.isEmpty());
    assertEquals(102100, map.getSpatialReference().getID());
    assertEquals(256, tiles.get(0).getWidth());
    // levels 0 to 18, the maximum included
    assertEquals(19, osm.getTileInfo().getResolutions().length);
  }

  @Test
  public void tiledLayerAsksTheTilesOfTheLevelOfTheMapResolution() throws Exception {
    final List<Integer> levels = new CopyOnWriteArrayList<Integer>();
    ArcGISTiledMapServiceLayer tiled = new ArcGISTiledMapServiceLayer(services + "/SampleWorld/MapServer") {
      @Override
      protected byte[] getTile(int level, int col, int row) throws Exception {
        levels.add(level);
        return super.getTile(level, col, row);
      }
    };
    map.addLayer(tiled);
    showSurface(map, 400, 300);
    waitFor(() -> mapStatus.contains(STATUS.INITIALIZED) && !levels.isEmpty());
    // 1222.99 times 8 and times 4 give the 9784 and 4892 of levels 4 and 5. The map's 8372 is the
    // full extent's 2511551 m height over 300 pixels, and level 4 is the coarser of the two.
    assertEquals(1222.992452562501, tiled.getTileInfo().getResolutions()[7], 1e-9);
    // the map's resolution, 8372, lies between those of levels 4 and 5 (9784 and 4892)
    assertTrue(levels.toString(), levels.stream().allMatch(level -> level == 4));
  }

  @Test
  public void zoomsReshowOnlyACalloutThatWasShowing() throws Exception {
    mapWithTiledLayer();
    Callout callout = map.getCallout();
    callout.show();
    zoomInAndWait();
    assertTrue(callout.isShowing());
    // hidden by the app, it stays hidden through the next zoom
    callout.hide();
    zoomInAndWait();
    assertTrue(!callout.isShowing());
    // with a zoom listener, the zoom re-shows it too, and tells the listener
    final List<Double> zooms = new CopyOnWriteArrayList<Double>();
    map.setOnZoomListener(new OnZoomListener() {
      public void preAction(float x, float y, double factor) {
      }

      public void postAction(float x, float y, double factor) {
        zooms.add(factor);
      }
    });
    callout.show();
    zoomInAndWait();
    assertTrue(callout.isShowing());
    // One postAction, with factor 2, for the single zoom made since the listener was set.
    assertEquals(Arrays.asList(2.0), zooms);
  }

  void zoomInAndWait() throws InterruptedException {
    double resolution = map.getResolution();
    map.zoomin();
    // zoomin halves the resolution here (factor 2.0), so falling below 0.6 of the old value means
    // the zoom has happened.
    waitFor(() -> map.getResolution() < resolution * 0.6);
  }

  @Test
  public void aLayerReadyBeforeTheSurfaceIsSizedIsFittedIntoTheRealSize() throws Exception {
    File cache = folder.newFolder("cache");
    // A cache with three levels, 2000, 1000 and 500, an extent of 160000 × 100000, and WKID
    // 102100.
    Files.writeString(new File(cache, "conf.xml").toPath(), "<CacheInfo><WKID>102100</WKID>"
        + "<Resolution>2000</Resolution><Resolution>1000</Resolution><Resolution>500</Resolution></CacheInfo>");
    Files.writeString(new File(cache, "conf.cdi").toPath(),
        "<EnvelopeN><XMin>0</XMin><YMin>0</YMin><XMax>160000</XMax><YMax>100000</YMax></EnvelopeN>");
    // the layer initializes in its constructor, and the map takes it in before the surface has a size
    map.addLayer(new ArcGISLocalTiledLayer(cache.toURI().toString()));
    waitFor(() -> mapStatus.contains(STATUS.INITIALIZED));
    // At 320 × 414, the width needs 160000 / 320 = 500 and the height 100000 / 414 ≈ 242. The
    // larger, 500, fits both and is a cache level, and the centre x is half of 160000.
    showSurface(map, 320, 414);
    assertEquals(500, map.getResolution(), 1e-6);
    assertEquals(80000, map.getCenter().getX(), 1e-6);
  }
}
