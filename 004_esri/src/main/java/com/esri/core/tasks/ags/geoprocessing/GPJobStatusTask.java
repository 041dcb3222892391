/*
 * Fetches the current state of one server job. It sends a request to the service URL plus "/jobs/"
 * and the id held in GPJobIdParameters, with no query parameters, and parses the reply into a
 * GPJobResource. execute() returns that same object, typed as Object because the class extends the
 * raw task type.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

class GPJobStatusTask extends AbstractServiceTask {
  private static final long serialVersionUID = 1L;

  public GPJobStatusTask(GPJobIdParameters params, String url,
      UserCredentials usercreds, TaskListener<GPJobResource> responseCallback) {
    super(params, url, usercreds, responseCallback);
    if (params == null) {
      throw new EsriServiceException(
          "The geoprocess task requires input parameters");
    } else if (params.validate()) {
      setActionInput(params);
    }
  }

  public GPJobStatusTask(GPJobIdParameters params, String url,
      UserCredentials usercreds) {
    this(params, url, usercreds, null);
  }

  public GPJobResource fetchJobResource() throws Exception {
    GPJobIdParameters requestParams = (GPJobIdParameters) getActionInput();
    JsonParser response = JsonRequestHandler.execute(serviceURL + "/jobs/"
            + requestParams.getJobId(), null,
        getServiceCredentials());
    return GPJobResource.fromJson(response);
  }

  @Override
  public Object execute() throws Exception {
    return fetchJobResource();
  }
}
