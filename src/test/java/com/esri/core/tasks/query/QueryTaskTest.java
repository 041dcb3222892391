/*
 * Queries feature layer 0 of the SampleWorld service on a local REST server with QueryTask, first
 * by a where clause and then for the related records of two object ids, and compares field values
 * in result order. The static values helper turns a FeatureResult into a list with one attribute
 * value per feature for those comparisons.
 */
package com.esri.core.tasks.query;

import static org.junit.Assert.assertEquals;

import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class QueryTaskTest {

  /**
   * Iterates the result as plain objects and casts each one to Graphic, so any element that is not
   * a Graphic throws ClassCastException. The list keeps iteration order, and the list assertions
   * depend on that order.
   */
  static List<Object> values(FeatureResult result, String field) {
    List<Object> out = new ArrayList<Object>();
    for (Object feature : result) {
      out.add(((Graphic) feature).getAttributeValue(field));
    }
    return out;
  }

  @Test
  public void queriesFeaturesAndTheirRelatedRecords() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      QueryTask task = new QueryTask(server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer/0");
      QueryParameters query = new QueryParameters();
      query.setWhere("STATE = 'WA'");
      query.setOutFields(new String[] { "NAME" });
      FeatureResult cities = task.execute(query);
      assertEquals(2, cities.featureCount());
      assertEquals(List.of("Seattle", "Olympia"), values(cities, "NAME"));

      RelatedQueryParameters related = new RelatedQueryParameters();
      related.setObjectIds(new long[] { 1, 6 });
      related.setRelationshipId(0);
      related.setOutFields(new String[] { "VISITOR" });
      // The map is keyed by the long object id of each source feature, so get(1L) needs the long
      // literal; a boxed Integer 1 never equals a Long key, and get would return null.
      Map<Long, FeatureResult> visits = task.executeRelationshipQuery(related);
      assertEquals(List.of("Ann", "Ben"), values(visits.get(1L), "VISITOR"));
      assertEquals(List.of("Cai"), values(visits.get(6L), "VISITOR"));
    }
  }
}
