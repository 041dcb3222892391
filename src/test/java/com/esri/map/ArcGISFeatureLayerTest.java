/*
 * Covers feature layers over the sample services: adding a feature and managing its attachments, a
 * map-service sublayer read as a dynamic layer, filtering by time extent and definition
 * expression, and a CSV layer over a temporary file. One server is started before all tests and
 * closed after them. The static helpers initialized, into and get turn the layers' asynchronous
 * callbacks into blocking calls with timeouts, and other test classes reuse initialized.
 */
package com.esri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Point;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.ags.query.Query;
import com.esri.stubs.rest.RestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Feature layers over the REST stand-in's services, and a CSV layer over a local file. */
public class ArcGISFeatureLayerTest {

  /**
   * Shared by every test in the class: set once in start and closed in stop, so no single test may
   * close it.
   */
  static RestServer server;
  static String services;

  @BeforeClass
  public static void start() throws Exception {
    server = RestServer.start(0, Paths.get("stubs/data"));
    // Base URL of the SampleWorld services; tests append /FeatureServer/n or /MapServer to it.
    services = server.getUrl() + "/arcgis/rest/services/SampleWorld";
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  @Test
  public void editsAFeatureAndItsAttachments() throws Exception {
    ArcGISFeatureLayer layer = initialized(new ArcGISFeatureLayer(services + "/FeatureServer/0"));
    CompletableFuture<FeatureEditResult[][]> edits = new CompletableFuture<>();
    // Only adds are passed, with null updates and deletes. The added feature's result is read at
    // [0][0] below, and its object id anchors every attachment call after it.
    layer.applyEdits(new Graphic[] { new Graphic(new Point(1, 2), null,
        Collections.<String, Object>singletonMap("NAME", "Added")) }, null, null, into(edits));
    FeatureEditResult added = get(edits)[0][0];
    assertTrue(added.isSuccess());

    File file = File.createTempFile("note", ".txt");
    // "hello" is five ASCII bytes, which is the size that the attachment info must report.
    Files.write(file.toPath(), "hello".getBytes());
    CompletableFuture<FeatureEditResult> attached = new CompletableFuture<>();
    layer.addAttachment(added.getObjectId(), file, into(attached));
    assertTrue(get(attached).isSuccess());
    CompletableFuture<AttachmentInfo[]> infos = new CompletableFuture<>();
    layer.queryAttachmentInfos(added.getObjectId(), into(infos));
    AttachmentInfo info = get(infos)[0];
    assertEquals("text/plain", info.getContentType());
    assertEquals(5, info.getSize());

    CompletableFuture<FeatureEditResult[]> deleted = new CompletableFuture<>();
    // Deletes by the id the service assigned to the attachment, so a fresh query afterwards must
    // find none.
    layer.deleteAttachments(added.getObjectId(), new int[] { info.getId() }, into(deleted));
    assertTrue(get(deleted)[0].isSuccess());
    CompletableFuture<AttachmentInfo[]> left = new CompletableFuture<>();
    layer.queryAttachmentInfos(added.getObjectId(), into(left));
    assertEquals(0, get(left).length);
    file.delete();
  }

  /** A dynamic layer of a map service is described and queried through .../dynamicLayer. */
  @Test
  public void readsAndQueriesADynamicLayer() throws Exception {
    ArcGISFeatureLayer layer = new ArcGISFeatureLayer(services + "/MapServer");
    // Set before initialization, so initialized() describes sublayer 0 of the map service, named
    // Cities, instead of the map service itself.
    layer.setDynamicLayerInfo(new DynamicLayerInfo(0));
    assertEquals("Cities", initialized(layer).getName());
    Query query = new Query();
    query.setWhere("1=1");
    CompletableFuture<FeatureSet> found = new CompletableFuture<>();
    layer.queryFeatures(query, into(found));
    assertTrue(get(found).getGraphics().length > 0);
  }

  /** A time-aware layer's query brings only the features of its current time extent. */
  @Test
  public void queriesTheFeaturesOfItsTimeExtent() throws Exception {
    ArcGISFeatureLayer regions = initialized(new ArcGISFeatureLayer(services + "/FeatureServer/1"));
    regions.setCurrentTimeExtent(new TimeExtent(-3629059200000L, -3155673600000L)); // statehood from 1855 to 1870
    Query query = new Query();
    query.setWhere("1=1");
    query.setOutFields(new String[] { "NAME" });
    CompletableFuture<FeatureSet> found = new CompletableFuture<>();
    // The where clause 1=1 matches every row, so only the current time extent narrows the result
    // to the two regions asserted below.
    regions.queryFeatures(query, into(found));
    List<Object> names = new ArrayList<>();
    for (Graphic g : get(found).getGraphics())
      names.add(g.getAttributeValue("NAME"));
    assertEquals(List.of("Oregon", "Nevada"), names);
    // the layer's definition still holds when the query's own clause has an OR
    regions.setDefinitionExpression("NAME = 'Oregon'");
    // 1=1 matches every row, so getting exactly one feature shows that the definition expression
    // keeping Oregon and the time extent still filter the result as a whole.
    query.setWhere("NAME = 'Nevada' OR 1=1");
    CompletableFuture<FeatureSet> defined = new CompletableFuture<>();
    regions.queryFeatures(query, into(defined));
    assertEquals(1, get(defined).getGraphics().length);
  }

  /** Rows become graphics in longitude and latitude while the layer is in no map. */
  @Test
  public void readsACsvFile() throws Exception {
    File file = File.createTempFile("points", ".csv");
    // Three data rows: a plain one, a quoted name holding a comma, and a quoted name holding
    // doubled quotes. All three must be counted, so a comma inside quotes must not split a row.
    Files.write(file.toPath(), "name,lon,lat\nA,-122.3,47.6\n\"B, C\",-71.0,42.3\n\"\"\"D\"\", E\",-74.0,40.7\n".getBytes());
    CSVLayer.CSVConfig config = new CSVLayer.CSVConfig();
    config.url = file.toURI().toString();
    config.longitudeField = "lon";
    config.latitudeField = "lat";
    config.columnDelimiter = ",";
    // The JSON gives the layer's point geometry type and a field schema that matches the three CSV
    // header columns.
    CSVLayer layer = initialized(new CSVLayer("{\"geometryType\":\"esriGeometryPoint\",\"fields\":["
        + "{\"name\":\"name\",\"type\":\"esriFieldTypeString\"},{\"name\":\"lon\",\"type\":\"esriFieldTypeDouble\"},"
        + "{\"name\":\"lat\",\"type\":\"esriFieldTypeDouble\"}]}", config));
    // Three graphics come from three data rows; the header line yields none.
    assertEquals(3, layer.getNumberOfGraphics());
    file.delete();
  }

  /** Starts the layer's initialization (if not started) and waits up to 10 s for its end. */
  public static <T extends Layer> T initialized(T layer) throws Exception {
    // Polls every 50 ms, at most 200 times, while the status stays UNINITIALIZED. Any other status
    // ends the wait early, and only INITIALIZED passes the assertion, so an ERRORED layer fails at
    // once.
    layer.initializeAsync();
    for (int i = 0; i < 200 && layer.getStatus() == Layer.LayerStatus.UNINITIALIZED; i++) {
      Thread.sleep(50);
    }
    assertEquals(Layer.LayerStatus.INITIALIZED, layer.getStatus());
    return layer;
  }

  /**
   * Bridges a CallbackListener to a CompletableFuture: a value completes it normally and an error
   * completes it exceptionally, so get rethrows that error wrapped in ExecutionException.
   */
  static <T> CallbackListener<T> into(CompletableFuture<T> result) {
    return new CallbackListener<T>() {
      public void onCallback(T value) {
        result.complete(value);
      }

      public void onError(Throwable e) {
        result.completeExceptionally(e);
      }
    };
  }

  static <T> T get(CompletableFuture<T> result) throws Exception {
    // Waits at most 10 seconds, so a callback that never fires ends in TimeoutException instead of
    // a hang.
    return result.get(10, TimeUnit.SECONDS);
  }
}
