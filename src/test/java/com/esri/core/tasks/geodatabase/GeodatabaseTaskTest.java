/*
 * Generates, registers and syncs offline geodatabases against the FeatureServer of a local
 * RestServer. generate submits the generate job for service layers 0 and 2 and waits for the
 * downloaded geodatabase. into adapts each callback to a CompletableFuture so a test can block on
 * it with a timeout. Each test starts and closes its own server, and the sync test changes service
 * data through applyEdits and checks the changes on both sides.
 */
package com.esri.core.tasks.geodatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.esri.core.gdb.GdbFeature;
import com.esri.core.gdb.GdbFeatureTable;
import com.esri.core.gdb.Geodatabase;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryTask;
import com.esri.stubs.rest.RestServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class GeodatabaseTaskTest {

  /** Hands the callback's value or error to a future. */
  static <T> CallbackListener<T> into(final CompletableFuture<T> future) {
    return new CallbackListener<T>() {
      @Override
      public void onCallback(T value) {
        future.complete(value);
      }

      @Override
      public void onError(Throwable e) {
        future.completeExceptionally(e);
      }
    };
  }

  /** Generates a geodatabase of the Cities layer and the Visits table and downloads it. */
  public static Geodatabase generate(String serviceUrl) throws Exception {
    // The default extent is given in web Mercator metres (102100).
    return generate(serviceUrl, new Envelope(-14000000, 3700000, -12600000, 6300000), SpatialReference.create(102100));
  }

  /** Generates a geodatabase of the Cities layer and the Visits table for an extent and downloads it. */
  static Geodatabase generate(String serviceUrl, Envelope extent, SpatialReference sr) throws Exception {
    // Each call gets a new temporary directory, so the fixed file name cities.geodatabase never
    // collides with an earlier download.
    File folder = Files.createTempDirectory("gdb").toFile();
    GeodatabaseTask task = new GeodatabaseTask(serviceUrl, null);
    // Layer ids 0 and 2 select the Cities layer and the Visits table; layer 1 is left out, as the
    // lookup by id 1 below shows.
    GenerateGeodatabaseParams params = new GenerateGeodatabaseParams(new int[] { 0, 2 }, extent, sr, false, SyncModel.LAYER);
    CompletableFuture<Geodatabase> downloaded = new CompletableFuture<Geodatabase>();
    task.submitGenerateGeodatabaseJobAndDownload(params, null, new File(folder, "cities.geodatabase").getPath(),
        into(downloaded));
    // Waits up to 30 seconds for the download callback; an error reported by the task surfaces as
    // an ExecutionException.
    return downloaded.get(30, TimeUnit.SECONDS);
  }

  @Test
  public void generatesDownloadsAndOpensAGeodatabase() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      String serviceUrl = server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer";
      CompletableFuture<GeodatabaseServiceInfo> info = new CompletableFuture<GeodatabaseServiceInfo>();
      // The constructor that takes a callback reports the service info through it, and the task
      // object itself is not kept.
      new GeodatabaseTask(serviceUrl, null, into(info));
      assertTrue(info.get(10, TimeUnit.SECONDS).isCanSync());
      Geodatabase gdb = generate(serviceUrl);
      assertArrayEquals(new String[] { "Cities", "Visits" }, gdb.getLayerNames());
      assertEquals(2, gdb.getGdbTables().size());
      // Table index 1 is Visits, whose service layer id is 2, so list position and layer id
      // differ.
      GdbFeatureTable visits = gdb.getGdbTable(1);
      assertEquals(2, visits.getFeatureServiceLayerId());
      assertEquals("Ben", visits.getFeature(2).getAttributeValue("VISITOR"));
      assertEquals("Seattle", gdb.getGdbTable(0).getFeature(6).getAttributeValue("NAME"));
      // tables by their feature service layer id
      assertEquals("Visits", gdb.getGdbTableWithFeatureServiceLayerId(2).getTableName());
      assertEquals("Cities", gdb.getGdbTableWithFeatureServiceLayerId(0).getTableName());
      // No table was generated for service layer 1, so the lookup gives null.
      assertNull(gdb.getGdbTableWithFeatureServiceLayerId(1));

      // registering the copy: the service lists a second replica
      CompletableFuture<GeodatabaseStatus> registered = new CompletableFuture<GeodatabaseStatus>();
      // The outer get waits on the Future that registerReplica returns; the callback's own future
      // is then checked with a short wait.
      new GeodatabaseTask(serviceUrl, null).registerReplica(gdb, into(registered)).get(30, TimeUnit.SECONDS);
      registered.get(1, TimeUnit.SECONDS);
      // Replicas are counted by reading the service's replica list as plain JSON.
      assertEquals(2, new ObjectMapper().readValue(new URL(serviceUrl + "/replicas?f=json"), List.class).size());

      // for an extent in longitude and latitude around Seattle and Olympia: those two cities only
      Geodatabase washington = generate(serviceUrl, new Envelope(-125, 46, -120, 49), SpatialReference.create(4326));
      CompletableFuture<long[]> ids = new CompletableFuture<long[]>();
      washington.getGdbTable(0).queryIds(new QueryParameters(), into(ids));
      // queryIds with empty parameters returns every id in the table, so the copy generated for
      // this extent holds just these two rows.
      assertArrayEquals(new long[] { 6, 7 }, ids.get(10, TimeUnit.SECONDS));
    }
  }

  @Test
  public void syncCarriesLocalAndServerEditsAcross() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      String serviceUrl = server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer";
      Geodatabase gdb = generate(serviceUrl);
      GdbFeatureTable cities = gdb.getGdbTable(0);
      // A freshly downloaded geodatabase has no local edits.
      assertFalse(gdb.hasLocalEdits());

      // a local edit
      Feature la = cities.getFeature(1);
      // The feature's attribute map is changed and handed to a new GdbFeature, which replaces row
      // 1.
      Map<String, Object> attributes = la.getAttributes();
      attributes.put("NAME", "LA");
      cities.updateFeature(1, new GdbFeature(attributes, la.getGeometry(), cities));
      assertTrue(gdb.hasLocalEdits());
      // a server edit
      post(serviceUrl + "/0/applyEdits", "updates=" + URLEncoder.encode(
          "[{\"attributes\":{\"OBJECTID\":2,\"NAME\":\"SD\"}}]", "UTF-8"));

      // The sync sends the local LA edit and brings back the SD edit posted to the service just
      // above.
      CompletableFuture<Geodatabase> synced = new CompletableFuture<Geodatabase>();
      // The sync parameters are read from the geodatabase itself, and the result arrives through
      // the callback.
      new GeodatabaseTask(serviceUrl, null).syncGeodatabase(gdb.getSyncParameters(), gdb, null, null, into(synced));
      synced.get(30, TimeUnit.SECONDS);
      // Once the sync completes, the local edits count as sent.
      assertFalse(gdb.hasLocalEdits());

      assertEquals("SD", cities.getFeature(2).getAttributeValue("NAME"));
      QueryParameters query = new QueryParameters();
      query.setWhere("OBJECTID = 1");
      query.setOutFields(new String[] { "NAME" });
      // The LA edit is read back straight from the service with a QueryTask.
      FeatureResult result = new QueryTask(serviceUrl + "/0").execute(query);
      assertEquals("LA", ((Graphic) result.iterator().next()).getAttributeValue("NAME"));

      // without callbacks: the server delta is still applied and the Future yields the geodatabase
      post(serviceUrl + "/0/applyEdits", "updates=" + URLEncoder.encode(
          "[{\"attributes\":{\"OBJECTID\":3,\"NAME\":\"SF\"}}]", "UTF-8"));
      // The Future form returns the same geodatabase instance it was given, and the posted SF edit
      // is applied to it.
      assertSame(gdb, new GeodatabaseTask(serviceUrl, null).submitSyncJobAndApplyResults(gdb.getSyncParameters(), gdb,
          null, null).get(30, TimeUnit.SECONDS));
      assertEquals("SF", cities.getFeature(3).getAttributeValue("NAME"));
    }
  }

  /**
   * Sends an urlencoded form as a POST, adds f=json, and requires HTTP 200. The caller must
   * URL-encode the form values, as the edits above do with URLEncoder. The body is read to its end
   * and dropped, since only the status code is checked.
   */
  static void post(String url, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      out.write((form + "&f=json").getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, c.getResponseCode());
    c.getInputStream().readAllBytes();
  }
}
