/*
 * Fetches one output parameter of a finished geoprocessing job from the service's
 * jobs/{id}/results/{name} resource. The job, parameter name and query settings come from a
 * ResultRequest held as the task params, and performTask routes the task framework to getResult.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.TaskParams;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

class GetResultTask extends AbstractTask {
  private static final long serialVersionUID = 1L;

  public GetResultTask(ResultRequest request, String url, UserCredentials usercreds) {
    this(request, url, usercreds, null);
  }

  public GetResultTask(ResultRequest request, String url, UserCredentials usercreds, TaskListener<GPParameter> listener) {
    super(request, url, usercreds, listener);
    if (request == null) {
      throw new EsriServiceException(
          "The geoprocess get result task requires input parameters");
    }

    // Clears the params when the request isn't a POST request; getResult reads the job ID,
    // parameter name and query map back through getParams.
    if (!request.isPostRequest()) {
      setParams((TaskParams) null);
    }
  }

  public GPParameter getResult() throws Exception {
    ResultRequest request = ((ResultRequest) getParams());
    JsonParser jp = JsonRequest.fetch(
        url + "/jobs/"+ request.getJobResource().getJobID() + "/results/" + request.getParameterName(),
        request.toRequestParams(), getRequestHandler());
    return(GPParameter.createFromJson(jp));
  }

  @Override
  public Object performTask() throws Exception {
    return getResult();
  }
}
