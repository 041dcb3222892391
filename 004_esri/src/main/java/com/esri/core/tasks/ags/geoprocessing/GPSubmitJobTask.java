/*
 * Submits an asynchronous job and returns its GPJobResource: after the job ends when isWaitForJob
 * is true, or right after submission when false, as Geoprocessor.submitJobAsync sets it. Status
 * updates go through the inherited status callback.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

class GPSubmitJobTask extends GPJobTask {
  private static final long serialVersionUID = 1L;

  public GPSubmitJobTask(GPRequestParameters params, String url,
      UserCredentials usercreds, TaskListener responseCallback) {
    super(params, url, usercreds, responseCallback);
  }

  public GPSubmitJobTask(GPRequestParameters params, String url,
      UserCredentials usercreds) {
    super(params, url, usercreds);
  }

  public GPJobResource requestSubmitJob() throws Exception {
    GPRequestParameters requestParams = (GPRequestParameters) getActionInput();
    return submitJob(requestParams.isWaitForJob());
  }

  @Override
  public Object execute() throws Exception {
    return requestSubmitJob();
  }
}
