package com.esri.core.geodatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryTask;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GeodatabaseFeatureServiceTableTest {

  /** The service table's job: cache a layer's features, edit one, send the edit to the service. */
  @Test
  public void cachesFeaturesAndAppliesEditsToTheService() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      String url = server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer";
      GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable(url, 0);
      table.initialize();
      assertEquals(GeodatabaseFeatureServiceTable.Status.INITIALIZED, table.getStatus());
      assertEquals("NAME", table.getDisplayField());
      assertTrue(table.isEditable());

      table.fetchFeatures(new long[] { 1 }, new double[] { -2e7, -2e7, 2e7, 2e7 }, 0).get(10, TimeUnit.SECONDS);
      try {
        table.getFeature(1);
        fail("a feature the cache held is fetched again");
      } catch (TableException expected) {
      }
      Feature seattle = table.getFeature(6);
      Map<String, Object> attributes = seattle.getAttributes();
      assertEquals("Seattle", attributes.get("NAME"));
      attributes.put("NAME", "Seattle WA");
      table.updateFeature(6, new GeodatabaseFeature(attributes, seattle.getGeometry(), table));
      assertEquals("Seattle WA", table.getFeature(6).getAttributeValue("NAME"));

      final CompletableFuture<List<GeodatabaseEditError>> refused = new CompletableFuture<List<GeodatabaseEditError>>();
      table.applyEdits(new CallbackListener<List<GeodatabaseEditError>>() {
        public void onCallback(List<GeodatabaseEditError> errors) {
          refused.complete(errors);
        }

        public void onError(Throwable e) {
          refused.completeExceptionally(e);
        }
      });
      assertEquals(0, refused.get(10, TimeUnit.SECONDS).size());
      QueryParameters query = new QueryParameters();
      query.setObjectIds(new long[] { 6 });
      query.setOutFields(new String[] { "NAME" });
      FeatureResult served = new QueryTask(url + "/0").execute(query);
      assertEquals("Seattle WA", ((Graphic) served.iterator().next()).getAttributeValue("NAME"));
    }
  }
}
