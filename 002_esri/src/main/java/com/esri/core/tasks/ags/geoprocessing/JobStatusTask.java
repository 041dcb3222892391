/*
 * Fetches a geoprocessing job's current state from the service's jobs/{id} resource and parses it
 * into a GPJobResource; the job ID comes from the JobIdRequest kept as the task params.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.AbstractTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

class JobStatusTask extends AbstractTask {

  private static final long serialVersionUID = 1L;

  public JobStatusTask(JobIdRequest request, String url, UserCredentials usercreds,
      TaskListener<GPJobResource> listener) {
    super(request, url, usercreds, listener);
    if (request == null) {
      throw new EsriServiceException(
          "The geoprocess task requires input parameters");
    }

    // Stores the request as params only for POST requests, because fetchJobStatus reads the job ID
    // back from it.
    if (request.isPostRequest()) {
      setParams(request);
    }
  }

  public JobStatusTask(JobIdRequest request, String url, UserCredentials usercreds) {
    this(request, url, usercreds, null);
  }

  public GPJobResource fetchJobStatus() throws Exception {
    JobIdRequest request = ((JobIdRequest) getParams());
    // Sends no query parameters; the job ID is in the path.
    JsonParser jp = JsonRequest.fetch(
        url + "/jobs/" + request.getJobId(), null, getRequestHandler());
    return(GPJobResource.fromJson(jp));
  }

  @Override
  public Object performTask() throws Exception {
    return fetchJobStatus();
  }
}
