/*
 * Tests the feature layer against the local REST server's cities feature service, and against a
 * JSON feature collection. The result helper turns asynchronous layer calls into return values: it
 * hands the call a callback backed by a future and waits up to 10 s. waitFor polls a condition for
 * as long, without touching the main looper. The tests cover querying, selection, edits,
 * attachments, definition expressions and the expiration timer on the service, reloading and
 * updating a collection by object id, and both kinds of layer in a map.
 */
package com.esri.android.map.ags;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.esri.android.HttpClientTestRunner;
import com.esri.android.map.MapView;
import com.esri.android.map.MapViewTest;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.tasks.ags.query.Query;
import com.esri.stubs.rest.RestServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The Android feature layer on the REST replacement's feature service, and on a feature collection, alone and in a map. */
@RunWith(HttpClientTestRunner.class)
public class ArcGISFeatureLayerTest {

  /** What the layer hands its callback, or the error it reports (10 s at most). */
  public static <T> T result(Consumer<CallbackListener<T>> call) throws Exception {
    // Completed from either callback, on whatever thread the layer uses; get rethrows an error
    // wrapped in an ExecutionException.
    CompletableFuture<T> future = new CompletableFuture<T>();
    call.accept(new CallbackListener<T>() {
      public void onCallback(T value) {
        future.complete(value);
      }

      public void onError(Throwable e) {
        future.completeExceptionally(e);
      }
    });
    // Throws a TimeoutException if neither callback came within 10 s.
    return future.get(10, TimeUnit.SECONDS);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  static Query where(String where) {
    Query query = new Query();
    query.setWhere(where);
    return query;
  }

  @Test
  public void queriesSelectsEditsAndAttachesOnTheFeatureService() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      ArcGISFeatureLayer cities = new ArcGISFeatureLayer(server.getUrl()
          + "/arcgis/rest/services/SampleWorld/FeatureServer/0", ArcGISFeatureLayer.MODE.SELECTION);
      waitFor(cities::isInitialized);
      assertTrue(cities.isEditable() && cities.hasAttachments());
      assertEquals("OBJECTID", cities.getObjectIdField());
      // the service's renderer, and the one template made from it, as the layer has none
      assertTrue((Object) cities.getRenderer() instanceof SimpleRenderer);
      assertEquals(1, cities.getTemplates().length);
      ArcGISFeatureLayer.EditCapabilities can = cities.getEditCapabilities(null);
      assertTrue(can.isCreate() && can.isUpdate() && can.isDelete());

      FeatureSet wa = result(l -> cities.queryFeatures(where("STATE = 'WA'"), l));
      assertEquals(2, wa.getGraphics().length);
      // The typed lambda parameter fixes T as int[], which the overloaded assertArrayEquals alone
      // would not settle.
      assertArrayEquals(new int[] { 4, 5 }, result((CallbackListener<int[]> l) -> cities.queryIds(where("STATE = 'OR'"), l)));

      result((CallbackListener<FeatureSet> l) -> cities.selectFeatures(where("STATE = 'CA'"),
          ArcGISFeatureLayer.SELECTION_METHOD.NEW, l));
      assertEquals(3, cities.getSelectedFeatures().length);
      cities.clearSelection();
      assertEquals(0, cities.getSelectedFeatures().length);

      Map<String, Object> tacoma = new HashMap<String, Object>();
      tacoma.put("NAME", "Tacoma");
      tacoma.put("STATE", "WA");
      Graphic added = new Graphic(new Point(-13630000, 5990000), null, tacoma, null);
      Map<String, Object> changed = new HashMap<String, Object>(wa.getGraphics()[0].getAttributes());
      changed.put("POP", 1);
      Graphic updated = new Graphic(wa.getGraphics()[0].getGeometry(), null, changed, null);
      // The delete is identified by OBJECTID 8.
      Graphic deleted = new Graphic(new Point(0, 0), null, java.util.Collections.singletonMap("OBJECTID", (Object) 8), null);
      // Adds, deletes and updates are passed in that order, and the results come back the same
      // way: [0] adds, [1] deletes, [2] updates.
      FeatureEditResult[][] edits = result(l -> cities.applyEdits(new Graphic[] { added }, new Graphic[] { deleted },
          new Graphic[] { updated }, l));
      assertTrue(edits[0][0].isSuccess() && edits[1][0].isSuccess() && edits[2][0].isSuccess());
      int tacomaId = edits[0][0].getObjectId();
      // the edits are on the server: a query by where clause goes there
      assertArrayEquals(new int[] { tacomaId }, result((CallbackListener<int[]> l) -> cities.queryIds(where("NAME = 'Tacoma'"), l)));
      // With no match, the callback gets null rather than an empty array.
      assertNull(result((CallbackListener<int[]> l) -> cities.queryIds(where("OBJECTID = 8"), l)));
      assertEquals(1, result((CallbackListener<FeatureSet> l) -> cities.queryFeatures(where("POP = 1"), l)).getGraphics().length);

      File photo = File.createTempFile("photo", ".png");
      Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
      File note = File.createTempFile("note", ".txt");
      Files.write(note.toPath(), "a note".getBytes(StandardCharsets.UTF_8));
      assertTrue(result((CallbackListener<FeatureEditResult> l) -> cities.addAttachment(tacomaId, photo, l)).isSuccess());
      assertTrue(result((CallbackListener<FeatureEditResult> l) -> cities.addAttachment(tacomaId, note, l)).isSuccess());
      AttachmentInfo[] infos = result(l -> cities.queryAttachmentInfos(tacomaId, l));
      assertEquals(2, infos.length);
      // The content types are expected to follow the files' extensions, .png and .txt.
      assertEquals("image/png", infos[0].getContentType());
      assertEquals("text/plain", infos[1].getContentType());
      try (InputStream in = cities.retrieveAttachment(tacomaId, infos[0].getId())) {
        assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
      }
      // a text response without a charset
      try (InputStream in = cities.retrieveAttachment(tacomaId, infos[1].getId())) {
        assertEquals("a note", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      // Both attachments go in one call, with one result for each.
      FeatureEditResult[] removed = result(l -> cities.deleteAttachments(tacomaId, new int[] { infos[0].getId(), infos[1].getId() }, l));
      assertTrue(removed[0].isSuccess() && removed[1].isSuccess());
      assertEquals(0, result((CallbackListener<AttachmentInfo[]> l) -> cities.queryAttachmentInfos(tacomaId, l)).length);

      // the layer's definition still holds when the query's own clause has an OR
      cities.setDefinitionExpression("STATE = 'OR'");
      // Under the definition STATE = 'OR', a clause that matches every row still yields only 4 and
      // 5. The definition therefore holds over the whole clause.
      assertArrayEquals(new int[] { 4, 5 }, result((CallbackListener<int[]> l) -> cities.queryIds(where("STATE = 'CA' OR 1=1"), l)));

      // recycling stops the expiration timer's thread, which would otherwise hold and refresh the layer
      cities.setExpirationInterval(60);
      Thread[] timer = new Thread[1];
      // A task scheduled with no delay runs on the timer's own thread, which it records so the
      // test can join it.
      cities.expirationTimer.schedule(new TimerTask() {
        public void run() {
          timer[0] = Thread.currentThread();
        }
      }, 0);
      waitFor(() -> timer[0] != null);
      cities.recycle();
      // Waits up to 5 s for the thread to end after recycle.
      timer[0].join(5000);
      assertFalse(timer[0].isAlive());
    }
  }

  /**
   * Layer definition for the collection: point geometry, ID as the object id field, and a string
   * LABEL.
   */
  static final String PINS = "{\"name\":\"Pins\",\"geometryType\":\"esriGeometryPoint\",\"objectIdField\":\"ID\","
      + "\"fields\":[{\"name\":\"ID\",\"type\":\"esriFieldTypeOID\"},{\"name\":\"LABEL\",\"type\":\"esriFieldTypeString\"}]}";

  static FeatureSet pins() throws Exception {
    // Three points on the diagonal at 10, 50 and 90, with ids 1 to 3 and labels a to c, in 102100.
    return FeatureSet.fromJson(JsonUtil.createParser("{\"geometryType\":\"esriGeometryPoint\","
        + "\"spatialReference\":{\"wkid\":102100},\"features\":["
        + "{\"attributes\":{\"ID\":1,\"LABEL\":\"a\"},\"geometry\":{\"x\":10,\"y\":10}},"
        + "{\"attributes\":{\"ID\":2,\"LABEL\":\"b\"},\"geometry\":{\"x\":50,\"y\":50}},"
        + "{\"attributes\":{\"ID\":3,\"LABEL\":\"c\"},\"geometry\":{\"x\":90,\"y\":90}}]}"));
  }

  @Test
  public void featureCollectionFromJsonHoldsItsFeatures() throws Exception {
    ArcGISFeatureLayer layer = new ArcGISFeatureLayer(PINS, pins(), null);
    waitFor(layer::isInitialized);
    assertEquals(3, layer.getNumberOfGraphics());
    assertFalse(layer.isEditable());
    Query inBox = new Query();
    // The box from 0 to 60 holds the points at 10 and 50 but not the one at 90.
    inBox.setGeometry(new Envelope(0, 0, 60, 60));
    FeatureSet found = result(l -> layer.queryFeatures(inBox, l));
    assertEquals(2, found.getGraphics().length);
    assertArrayEquals(new int[] { 2 }, result((CallbackListener<int[]> l) -> layer.queryIds(query(2), l)));

    // after a reload, whose graphic ids are not the object ids, an update replaces the features
    // by object id, all but the selected one
    layer.resetGraphics(pins());
    layer.setSelectedGraphics(new int[] { layer.mapGraphicIdsByObjectId().get(2) }, true);
    layer.updateGraphics(new Graphic[] { new Graphic(new Point(1, 1), null, Map.of("ID", 1, "LABEL", "A"), null),
        new Graphic(new Point(1, 1), null, Map.of("ID", 2, "LABEL", "B"), null) });
    // Ids are looked up again after the update rather than reused from before it.
    Map<Integer, Integer> ids = layer.mapGraphicIdsByObjectId();
    assertEquals("A", layer.getGraphic(ids.get(1)).getAttributeValue("LABEL"));
    // Object 2 keeps its old lowercase label because it was selected.
    assertEquals("b", layer.getGraphic(ids.get(2)).getAttributeValue("LABEL"));
  }

  @Test
  public void onDemandAndCollectionLayersInTheMap() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      MapView map = new MapView(activity);
      activity.setContentView(map);
      map.addLayer(new ArcGISTiledMapServiceLayer(server.getUrl() + "/arcgis/rest/services/SampleWorld/MapServer"));
      MapViewTest.showSurface(map, 400, 300);
      MapViewTest.waitFor(map::isLoaded);
      // a 102100 feature collection in the 102100 map, initialized there as a web map does
      ArcGISFeatureLayer pins = new ArcGISFeatureLayer(PINS, null, pins(), null, false);
      map.addLayer(pins);
      pins.initLayer();
      assertEquals(3, pins.getNumberOfGraphics());

      // a 100 x 75 km view on Los Angeles: the cities in it and one view-size around it
      map.zoomToResolution(new Point(-13162828.47, 4035813.37), 250);
      ArcGISFeatureLayer cities = new ArcGISFeatureLayer(server.getUrl()
          + "/arcgis/rest/services/SampleWorld/FeatureServer/0", ArcGISFeatureLayer.MODE.ONDEMAND);
      map.addLayer(cities);
      // Polled, as the layer loads its features after it joins the map.
      MapViewTest.waitFor(() -> cities.getNumberOfGraphics() == 1);
      // on Seattle: Olympia lies outside the view, inside the buffer
      map.centerAt(new Point(-13617947.08, 6041588.82), false);
      // Refreshed after the move, so the layer asks for the features around the new view.
      cities.refresh();
      MapViewTest.waitFor(() -> cities.getNumberOfGraphics() == 2);
      map.recycle();
    }
  }

  /**
   * Selects by object id alone, with no where clause.
   */
  static Query query(int id) {
    Query query = new Query();
    query.setObjectIds(new int[] { id });
    return query;
  }
}
