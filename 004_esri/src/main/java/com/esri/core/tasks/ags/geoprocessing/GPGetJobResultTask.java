/*
 * Fetches one job output over REST and turns its JSON into a typed GPParameter. execute builds the
 * results URL from the service URL, the job id and the parameter name, sends the request options,
 * and hands the response parser to GPParameter.createFromJson.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

/** Fetches one output parameter of a job: {task url}/jobs/{job id}/results/{parameter name}. */
public class GPGetJobResultTask extends AbstractServiceTask<GPParameter> {
  private static final long serialVersionUID = 1L;

  public GPGetJobResultTask(GPGetJobResultParameters params, String url,
      UserCredentials credentials) {
    this(params, url, credentials, null);
  }

  public GPGetJobResultTask(GPGetJobResultParameters params, String url,
      UserCredentials credentials, TaskListener<GPParameter> listener) {
    super(params, url, credentials, listener);
  }

  @Override
  public GPParameter execute() throws Exception {
    // Both constructors accept only GPGetJobResultParameters, so this cast matches whatever input
    // the parent holds.
    GPGetJobResultParameters params = (GPGetJobResultParameters) getActionInput();
    return GPParameter.createFromJson(JsonRequestHandler.execute(getServiceURL() + "/jobs/"
        + params.getJobResource().getJobID() + "/results/" + params.getParamName(),
        params.generateRequestParams(), getServiceCredentials()));
  }
}
