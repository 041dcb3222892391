package com.esri.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.esri.core.geodatabase.GeodatabaseEditError;
import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.stubs.rest.RestServer;

import java.awt.Color;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FeatureLayerTest {

  static boolean holds(FeatureTable table, long id) {
    try {
      return table.getFeature(id) != null;
    } catch (TableException notYet) {
      return false;
    }
  }

  /**
   * A feature layer over a service table: the engine's fetch for the view adds the features the
   * table doesn't hold yet, a query selects among them and one in ADD mode adds to that selection;
   * its legend names its type.
   */
  @Test
  public void fetchesTheViewsFeaturesAndSelectsByQuery() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable(
          server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer", 0);
      table.initialize();
      FeatureLayer layer = ArcGISFeatureLayerTest.initialized(new FeatureLayer(table));
      assertEquals("Cities", layer.getName());

      layer.fetchFeatures(new long[] { 7 }, new double[] { -14e6, 3.7e6, -12.6e6, 6.3e6 }, 1000);
      for (int i = 0; i < 100 && !(holds(table, 6) && holds(table, 4)); i++)
        Thread.sleep(100);
      QueryParameters query = new QueryParameters();
      query.setGeometry(new Envelope(-14e6, 5.9e6, -13.5e6, 6.1e6));
      layer.selectFeatures(query, FeatureLayer.SelectionMode.NEW);
      for (int i = 0; i < 100 && layer.getSelectionIDs().length == 0; i++)
        Thread.sleep(100);
      assertArrayEquals(new long[] { 6 }, layer.getSelectionIDs());
      assertEquals("Seattle", layer.getSelectedFeatures().get(0).getAttributeValue("NAME"));
      // a query in ADD mode adds its features to those selected before
      query.setGeometry(new Envelope(-13.7e6, 5.65e6, -13.6e6, 5.75e6)); // Portland
      layer.selectFeatures(query, FeatureLayer.SelectionMode.ADD);
      for (int i = 0; i < 100 && !layer.isFeatureSelected(4); i++)
        Thread.sleep(100);
      assertArrayEquals(new long[] { 6, 4 }, layer.getSelectionIDs());

      // an edit whose attributes lack the object id still reaches the service's row
      table.updateFeature(6, new Graphic(table.getFeature(6).getGeometry(), null, Collections.<String, Object>singletonMap("NAME", "Seattle WA")));
      final CompletableFuture<List<GeodatabaseEditError>> applied = new CompletableFuture<List<GeodatabaseEditError>>();
      table.applyEdits(new CallbackListener<List<GeodatabaseEditError>>() {
        public void onCallback(List<GeodatabaseEditError> errors) {
          applied.complete(errors);
        }

        public void onError(Throwable e) {
          applied.completeExceptionally(e);
        }
      });
      assertEquals(0, applied.get(10, TimeUnit.SECONDS).size());

      // on a map, the legend generated from the layer's renderer names the layer's type
      new JMap().getLayers().add(layer);
      layer.setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(Color.RED, 8, SimpleMarkerSymbol.Style.CIRCLE)));
      assertEquals("Feature Layer", layer.getLegend().getLayerLegendInfos().get(0).getLayerType());
    }
  }
}
