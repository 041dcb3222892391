/*
 * Runs QueryTask synchronously, with no listener, against a SampleWorld feature layer. The layer
 * is served by one RestServer that starts before all tests in the class and closes after them.
 * Each test builds fresh QueryParams and compares results through values, which reads one
 * attribute from each graphic in result order. The tests cover where clauses with output fields
 * and ordering, an envelope filter, an ids-only query, grouped statistics, and a query on a
 * missing field that is expected to throw.
 */
package com.esri.core.internal.tasks.ags.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.OrderByFields;
import com.esri.core.tasks.ags.query.OutStatistics;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTaskTest {

  static RestServer server;
  static String cities;

  @BeforeClass
  public static void start() throws Exception {
    server = RestServer.start(0, Paths.get("stubs/data"));
    cities = server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer/0";
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  /**
   * The list follows the order of the graphics array, so a query with an order clause can be
   * compared straight against an expected list.
   */
  static List<Object> values(FeatureSet fs, String field) {
    List<Object> out = new ArrayList<Object>();
    for (Graphic g : fs.getGraphics()) {
      out.add(g.getAttributeValue(field));
    }
    return out;
  }

  @Test
  public void whereOutFieldsAndOrderSelectAndSortFeatures() throws Exception {
    QueryParams params = new QueryParams();
    params.setWhere("STATE IN ('CA', 'OR') AND POP > 500000");
    params.setOutFields(new String[] { "NAME", "POP" });
    // Descending population fixes the expected order. With returnGeometry false and only NAME and
    // POP requested, graphics carry no geometry and no STATE value.
    params.setOrderByFields(Collections.singletonMap("POP", OrderByFields.DESC));
    params.setReturnGeometry(false);
    FeatureSet fs = new QueryTask(params, cities, null).execute();
    assertEquals(List.of("Los Angeles", "San Diego", "Portland", "Sacramento"), values(fs, "NAME"));
    assertNull(fs.getGraphics()[0].getGeometry());
    assertNull(fs.getGraphics()[0].getAttributeValue("STATE"));
  }

  @Test
  public void geometryFilterSelectsFeaturesInside() throws Exception {
    QueryParams params = new QueryParams();
    // These coordinates are Web Mercator meters and match the wkid 102100 set on the next line.
    params.setGeometry(new Envelope(-13750000, 5900000, -13600000, 6100000));
    params.setSpatialReference(SpatialReference.create(102100));
    params.setOutFields(new String[] { "NAME" });
    FeatureSet fs = new QueryTask(params, cities, null).execute();
    List<Object> names = values(fs, "NAME");
    // No order is requested here, so the names are sorted before comparing; the raw cast lets
    // Collections.sort accept a List<Object>.
    Collections.sort((List) names);
    assertEquals(List.of("Olympia", "Seattle"), names);
  }

  @Test
  public void idsOnlyReturnsTheObjectIds() throws Exception {
    QueryParams params = new QueryParams();
    params.setObjectIds(new long[] { 2, 5, 7 });
    // The where clause narrows the listed ids: of 2, 5 and 7, only 2 and 5 are expected to pass
    // the population filter.
    params.setWhere("POP > 100000");
    params.setReturnIdsOnly(true);
    FeatureSet fs = new QueryTask(params, cities, null).execute();
    assertArrayEquals(new Integer[] { 2, 5 }, fs.getObjectIds());
  }

  @Test
  public void statisticsAreGroupedByField() throws Exception {
    QueryParams params = new QueryParams();
    params.setWhere("1=1");
    params.setOutStatistics(new OutStatistics[] {
        new OutStatistics(OutStatistics.Type.COUNT, "OBJECTID", "N"),
        new OutStatistics(OutStatistics.Type.SUM, "POP", "TOTAL") });
    // Each STATE value gets one output row, and the ascending order makes row 0 the CA group.
    params.setGroupByFieldsForStatistics(new String[] { "STATE" });
    params.setOrderByFields(Collections.singletonMap("STATE", OrderByFields.ASC));
    FeatureSet fs = new QueryTask(params, cities, null).execute();
    assertEquals(List.of("CA", "NV", "OR", "WA"), values(fs, "STATE"));
    assertEquals(3, ((Number) fs.getGraphics()[0].getAttributeValue("N")).intValue());
    // The CA total is the sum of its three cities' POP values, matching the count N of 3.
    assertEquals(3898747 + 1386932 + 524943,
        ((Number) fs.getGraphics()[0].getAttributeValue("TOTAL")).intValue());
  }

  /**
   * Filtering on a field the layer lacks is expected to come back from the service as an
   * EsriServiceException.
   */
  @Test(expected = EsriServiceException.class)
  public void aWhereClauseOnAMissingFieldIsAnError() throws Exception {
    QueryParams params = new QueryParams();
    params.setWhere("NO_SUCH_FIELD = 1");
    new QueryTask(params, cities, null).execute();
  }
}
