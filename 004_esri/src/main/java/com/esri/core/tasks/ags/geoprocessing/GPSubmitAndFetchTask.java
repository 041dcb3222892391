/*
 * Submits an asynchronous job and blocks in submitJob(true) until it reaches a final status. Only
 * if it succeeded, it downloads each requested output through its own GPGetJobResultTask run on
 * the current thread, data outputs first and then image outputs, each in array order. The job
 * resource and outputs are wrapped in GPJobResults, which Geoprocessor unwraps for its result
 * listener.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource.JobStatus;

import java.util.ArrayList;

class GPSubmitAndFetchTask extends GPJobTask {

  private static final long serialVersionUID = 1L;

  public GPSubmitAndFetchTask(GPRequestParameters requestParams, String url,
      UserCredentials creds) {
    super(requestParams, url, creds);
  }

  public GPSubmitAndFetchTask(GPRequestParameters requestParams, String url,
      UserCredentials creds, TaskListener responseListener) {
    super(requestParams, url, creds, responseListener);
  }

  public GPJobResults requestSubmitJob() throws Exception {
    GPJobResource jobResource = submitJob(true);
    GPRequestParameters requestParams = (GPRequestParameters) getActionInput();
    ArrayList<GPParameter> outputParams = new ArrayList<GPParameter>();
    // Any other final status, such as FAILED or CANCELLED, yields an empty output array; a fetch
    // that throws ends the call with no GPJobResults.
    if (jobResource.getJobStatus() == JobStatus.SUCCEEDED) {
      String[] dataParamNames = requestParams.getOutputDataParamNames();
      String[] imageParamNames = requestParams.getOutputImageParamNames();
      if (dataParamNames != null) {
        for (String paramName : dataParamNames) {
          outputParams.add(fetchOutputParam(jobResource, paramName));
        }
      }
      if (imageParamNames != null) {
        for (String paramName : imageParamNames) {
          outputParams.add(fetchImageParam(jobResource, paramName));
        }
      }
    }
    // Example: data names {x} and image names {y} give outputs [x, y].
    return new GPJobResults(jobResource, outputParams.toArray(new GPParameter[] {}));
  }

  private GPParameter fetchImageParam(GPJobResource jobResource, String paramName) throws Exception {
    GPGetJobResultParameters taskFetchParam = new GPGetJobResultParameters(
        jobResource, paramName, true);
    // The third constructor argument true asks for the image form of the result.
    return new GPGetJobResultTask(taskFetchParam, serviceURL, credentials).execute();
  }

  private GPParameter fetchOutputParam(GPJobResource jobResource, String paramName) throws Exception {
    GPGetJobResultParameters taskFetchParam = new GPGetJobResultParameters(
        jobResource, paramName, false);
    return new GPGetJobResultTask(taskFetchParam, serviceURL, credentials).execute();
  }

  @Override
  public Object execute() throws Exception {
    return requestSubmitJob();
  }

}
