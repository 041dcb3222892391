/*
 * Runs the BufferPoints geoprocessing tool of a local RestServer in several ways. These are a
 * synchronous execute, a submitted job that is polled and whose results are then fetched, a status
 * lookup by job id, and reads of the task and service descriptions. twoPoints builds fresh request
 * parameters for each call, and assertTwoBuffers checks the polygon output that both successful
 * paths return. A request with no inputs is checked to fail on both the execute path and the job
 * path.
 */
package com.esri.core.tasks.ags.geoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GeoprocessingTasksTest {

  static RestServer server;
  static String buffer;

  @BeforeClass
  public static void start() throws Exception {
    server = RestServer.start(0, Paths.get("stubs/data"));
    buffer = server.getUrl() + "/arcgis/rest/services/Tools/GPServer/BufferPoints";
  }

  @AfterClass
  public static void stop() {
    server.close();
  }

  /** Two points in web Mercator, buffered by 100 metres. */
  static GPRequestParameters twoPoints() {
    // The parameter names must match the tool's inputs, Input_Features and Distance.
    GPFeatureRecordSetLayer input = new GPFeatureRecordSetLayer("Input_Features");
    FeatureSet fs = new FeatureSet();
    fs.setSpatialReference(SpatialReference.create(102100));
    input.setFeatureSet(fs);
    input.setGeometryType(Geometry.Type.POINT);
    // The points lie 1000 m apart on the x axis, so two 100 m buffers stay separate.
    input.addGraphic(new Graphic(new Point(0, 0), null));
    input.addGraphic(new Graphic(new Point(1000, 0), null));
    GPLinearUnit distance = new GPLinearUnit("Distance");
    distance.setDistance(100);
    distance.setUnits("esriMeters");
    // Each call builds new objects, so no test sees or changes another test's parameters.
    return new GPRequestParameters(new ArrayList<GPParameter>(Arrays.asList(input, distance)));
  }

  /**
   * A buffer of radius 100 around a point is 200 wide, so the first polygon's envelope must be 200
   * across to within 1e-6. The output must also hold exactly two polygons, one per input point.
   */
  static void assertTwoBuffers(GPParameter out) {
    List<Graphic> polygons = ((GPFeatureRecordSetLayer) out).getGraphics();
    assertEquals(2, polygons.size());
    Envelope env = new Envelope();
    ((Polygon) polygons.get(0).getGeometry()).queryEnvelope(env);
    assertEquals(200, env.getWidth(), 1e-6);
  }

  @Test
  public void geoprocessorExecutesTheToolAndReturnsItsOutputs() throws Exception {
    GPParameter[] out = new Geoprocessor(buffer).execute(twoPoints().getParameters());
    assertEquals("Output_Polygons", out[0].getParamName());
    assertTwoBuffers(out[0]);
    assertTrue(((GPDouble) out[1]).getValue() > 6.2e4);
    Geoprocessor inDegrees = new Geoprocessor(buffer);
    // With the output spatial reference set to 4326, the same buffers come back in degrees.
    inDegrees.setOutSR(SpatialReference.create(4326));
    GPFeatureRecordSetLayer polygons = (GPFeatureRecordSetLayer) inDegrees.execute(twoPoints().getParameters())[0];
    Envelope env = new Envelope();
    polygons.getGraphics().get(0).getGeometry().queryEnvelope(env);
    assertEquals(4326, polygons.getFeatureSet().getSpatialReference().getID());
    // Both points sit on the equator, where one degree of longitude is 111319.49 m, so 200 m gives
    // a width of 200 / 111319.49 ≈ 0.0017966 degrees.
    assertEquals(200 / 111319.49, env.getWidth(), 1e-6);
  }

  @Test
  public void submittedJobIsPolledToSuccessAndItsResultsFetched() throws Exception {
    GPRequestParameters params = twoPoints();
    // Naming the output picks which result requestSubmitJob fetches once the job has succeeded.
    params.setOutputDataParamNames(new String[] { "Output_Polygons" });
    params.setStatusInterval(50);
    final List<GPJobResource.JobStatus> seen = new ArrayList<GPJobResource.JobStatus>();
    GPSubmitAndFetchTask task = new GPSubmitAndFetchTask(params, buffer, null);
    // The callback records each status it is given, and at least one update must arrive before the
    // job result is returned.
    task.setStatusCallback(new GPJobStatusCallback() {
      public void statusUpdated(GPJobResource job, GPMessage[] messages) {
        seen.add(job.getJobStatus());
      }
    });
    // requestSubmitJob returns only after the job has ended, and here the job must have succeeded.
    GPJobResults results = task.requestSubmitJob();
    assertEquals(GPJobResource.JobStatus.SUCCEEDED, results.getJobResource().getJobStatus());
    assertTrue(seen.size() > 0);
    assertTwoBuffers(results.getOutParameters()[0]);
    // A separate status task asked with the job's id must report the same final state.
    GPJobResource status = new GPJobStatusTask(new GPJobIdParameters(
        results.getJobResource().getJobID()), buffer, null).fetchJobResource();
    assertEquals(GPJobResource.JobStatus.SUCCEEDED, status.getJobStatus());
  }

  @Test
  public void taskAndServiceInfoDescribeTheTool() throws Exception {
    // The task description lists the inputs in order: the first is a feature record set, and the
    // second has a linear unit default of 1000.
    GPTaskInfo info = GPTaskInfo.fromUrl(buffer, null);
    assertEquals(GPFeatureRecordSetLayer.class, info.getParameters()[0].getDataType());
    assertEquals(1000, ((GPLinearUnit) info.getParameters()[1].getDefaultValue()).getDistance(), 0);
    // The service URL is the task URL without /BufferPoints, and the service lists the task by
    // that name.
    GPServiceInfo service = GPServiceInfo.fromUrl(buffer.replace("/BufferPoints", ""), null);
    assertEquals("BufferPoints", service.getTasks()[0]);
    // A parameter description parsed from bare JSON maps its dataType name to the matching class.
    assertEquals(GPRasterDataLayer.class, GPTaskInfo.GPParameterInfo.fromJson(
        JsonUtil.getJsonParser("{\"dataType\":\"GPRasterDataLayer\"}")).getDataType());
  }

  @Test
  public void missingInputFailsTheExecutionAndTheJob() throws Exception {
    // With no inputs at all, execute throws EsriServiceException. The same parameters submitted as
    // a job do not throw, but end FAILED with no outputs and at least one message with a
    // description.
    GPRequestParameters params = new GPRequestParameters(new ArrayList<GPParameter>());
    try {
      new GPExecuteTask(params, buffer, null).executeAndGetOutputs();
      fail("executed without input");
    } catch (EsriServiceException expected) {
    }
    params.setOutputDataParamNames(new String[] { "Output_Polygons" });
    params.setStatusInterval(50);
    GPJobResults results = new GPSubmitAndFetchTask(params, buffer, null).requestSubmitJob();
    assertEquals(GPJobResource.JobStatus.FAILED, results.getJobResource().getJobStatus());
    assertEquals(0, results.getOutParameters().length);
    assertNotNull(results.getJobResource().getMessages()[0].getDescription());
  }
}
