/*
 * Runs the where clause and related-record query of the core QueryTask check through
 * ServerQueryTask, here also narrowed by an envelope. Results are read through
 * LocalQueryTaskTest.values, which takes FeatureSet results. Of the two Washington cities the
 * where clause matches, only Seattle lies inside the envelope.
 */
package com.esri.core.tasks.query.ags;

import static org.junit.Assert.assertEquals;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.query.local.LocalQueryTaskTest;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ServerQueryTaskTest {

  @Test
  public void queriesAServiceLayerAndItsRelatedRecords() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      ServerQueryTask task = new ServerQueryTask(server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer/0");
      ServerQueryParameters query = new ServerQueryParameters();
      query.setWhere("STATE = 'WA'");
      query.setOutFields(new String[] { "NAME" });
      query.setGeometry(new Envelope(-13650000, 6000000, -13600000, 6100000));
      // Declares 102100 as the spatial reference that the envelope's coordinates are given in.
      query.setInSpatialReference(SpatialReference.create(102100));
      assertEquals(List.of("Seattle"), LocalQueryTaskTest.values(task.execute(query), "NAME"));

      ServerQueryRelatedRecordsParameters related = new ServerQueryRelatedRecordsParameters();
      related.setObjectIds(new int[] { 1, 6 });
      related.setRelationshipId(0);
      related.setOutFields(new String[] { "VISITOR" });
      // Here ids are ints and the map is keyed by Integer, so get(1) autoboxes to a matching key,
      // unlike the long keys that QueryTask returns.
      Map<Integer, FeatureSet> visits = task.executeRelationshipQuery(related);
      assertEquals(List.of("Ann", "Ben"), LocalQueryTaskTest.values(visits.get(1), "VISITOR"));
      assertEquals(List.of("Cai"), LocalQueryTaskTest.values(visits.get(6), "VISITOR"));
    }
  }
}
