/*
 * Checks that with an unaccepted licence code the runtime stays unlicensed, and that a QueryTask
 * against the served feature layer throws on execute.
 */
package com.esri.core.tasks.ags.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.esri.core.runtime.LicenseResult;
import com.esri.runtime.ArcGISRuntime;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;

import org.junit.Test;

public class QueryTaskTest {

  /** No licence code is accepted, so the task never gets its service's URL and cannot query. */
  @Test
  public void withoutALicenceTheQueryTaskCannotQuery() throws Exception {
    assertEquals(LicenseResult.INVALID, ArcGISRuntime.License.setLicense("some-licence-code"));
    assertFalse(ArcGISRuntime.isLicensed());
    // try-with-resources closes the server even when an assertion or the query throws.
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      QueryTask task = new QueryTask(server.getUrl() + "/arcgis/rest/services/SampleWorld/FeatureServer/0");
      Query query = new Query();
      query.setWhere("1=1");
      // Any exception from execute passes; only a normal return fails the test.
      try {
        task.execute(query);
        fail("queried without a licence");
      } catch (Exception expected) {
      }
    }
  }
}
