package com.esri.core.internal.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.CallbackTaskListener;
import com.esri.stubs.rest.RestServer;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class AbstractServiceTaskTest {

  /** Reads the service's currentVersion, as the REST tasks read their service. */
  static class VersionTask extends AbstractServiceTask<Double> {
    VersionTask(String url, TaskListener<Double> listener) {
      super(null, url, null, listener);
    }

    @Override
    public Double execute() throws Exception {
      Map<String, String> params = new HashMap<String, String>();
      return new ObjectMapper().readTree(JsonRequestHandler.fetchJson(getServiceURL(), params,
          getServiceCredentials())).get("currentVersion").getDoubleValue();
    }
  }

  static Object run(String url) throws Exception {
    final BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(2);
    CallbackListener<Double> callback = new CallbackListener<Double>() {
      public void onCallback(Double result) {
        outcome.add(result);
      }

      public void onError(Throwable error) {
        outcome.add(error);
      }
    };
    TaskExecutors.executor.submit(new VersionTask(url, new CallbackTaskListener<Double>(callback, false)));
    Object result = outcome.poll(20, TimeUnit.SECONDS);
    assertNull("one outcome only", outcome.poll(200, TimeUnit.MILLISECONDS));
    return result;
  }

  @Test
  public void taskRunsOnTheExecutorAndReportsToItsListener() throws Exception {
    try (RestServer server = RestServer.start(0, Paths.get("stubs/data"))) {
      assertEquals(10.91, (Double) run(server.getUrl() + "/arcgis/rest/services/SampleWorld/MapServer"), 1e-9);
      Object error = run(server.getUrl() + "/arcgis/rest/services/Nothing/MapServer");
      assertTrue(String.valueOf(error), error instanceof EsriServiceException);
    }
  }
}
