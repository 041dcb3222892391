/*
 * Queries a geodatabase generated from the sample feature service with LocalQueryTask: by a where
 * clause, then by the same clause plus an envelope, then for related records. A further check
 * reads the error message when the path is not a geodatabase. The public static values helper is
 * shared with ServerQueryTaskTest and lists one attribute value per graphic of a FeatureSet.
 */
package com.esri.core.tasks.query.local;

import static org.junit.Assert.assertEquals;

import com.esri.core.gdb.Geodatabase;
import com.esri.core.geometry.Envelope;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.geodatabase.GeodatabaseTaskTest;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LocalQueryTaskTest {

  /**
   * Keeps the order of getGraphics, so the assertions compare against the result's own order
   * rather than a sorted one.
   */
  public static List<Object> values(FeatureSet set, String field) {
    List<Object> out = new ArrayList<Object>();
    for (Graphic g : set.getGraphics()) {
      out.add(g.getAttributeValue(field));
    }
    return out;
  }

  @Test
  public void queriesAGeodatabaseLayerAndItsRelatedRecords() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      // GeodatabaseTaskTest.generate builds the local file from the feature service over HTTP, so
      // the server must be running at this point. The task is then opened by the file's path and
      // layer id 0.
      Geodatabase gdb = GeodatabaseTaskTest.generate(server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer");
      LocalQueryTask task = new LocalQueryTask(gdb.getPath(), 0);

      LocalQueryParameters query = new LocalQueryParameters();
      query.setWhere("STATE = 'WA' OR POP > 3000000");
      // The OR adds Los Angeles by population next to the two Washington cities, and the expected
      // list follows the result's order.
      assertEquals(List.of("Los Angeles", "Seattle", "Olympia"), values(task.execute(query), "NAME"));
      // The geometry is added to the same parameters object, so the where clause still applies and
      // the envelope keeps only Seattle of the three.
      query.setGeometry(new Envelope(-13650000, 6000000, -13600000, 6100000));
      assertEquals(List.of("Seattle"), values(task.execute(query), "NAME"));

      LocalQueryRelatedRecordsParameters related = new LocalQueryRelatedRecordsParameters();
      related.setObjectIds(new int[] { 1, 6 });
      related.setRelationshipId(0);
      // No out fields are set on these parameters, yet VISITOR is read from the results.
      Map<Integer, FeatureSet> visits = task.executeRelationshipQuery(related);
      assertEquals(List.of("Ann", "Ben"), values(visits.get(1), "VISITOR"));
      assertEquals(List.of("Cai"), values(visits.get(6), "VISITOR"));
    }
  }

  @Test
  public void aFileThatIsNoGeodatabaseCannotBeQueried() throws Exception {
    LocalQueryParameters query = new LocalQueryParameters();
    query.setWhere("1 = 1");
    try {
      // users.json exists but is not a geodatabase, so the constructor or execute must throw.
      // AssertionError extends Error, not Exception, so the catch below lets it through and the
      // test fails if nothing throws.
      new LocalQueryTask("stubs/data/users.json", 0).execute(query);
      throw new AssertionError("queried");
    } catch (Exception e) {
      // The message carries the layer id and the path exactly as they were passed.
      assertEquals("Layer 0 of stubs/data/users.json could not be queried.", e.getMessage());
    }
  }
}
