/*
 * Runs a geoprocessing task synchronously: one request to the task URL plus "/execute", carrying
 * the generated request parameters and the credentials. The parsed result supplies both the output
 * parameters that are returned and the messages kept in the inherited field. execute() delegates
 * to the same path, so a task submitted to an executor with a listener yields the same outputs as
 * a direct call.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

class GPExecuteTask extends GPBaseTask<GPParameter[]> {

  private static final long serialVersionUID = 1L;

  public GPExecuteTask(GPRequestParameters params, String url,
      UserCredentials usercreds) {
    super(params, url, usercreds);
  }

  public GPExecuteTask(GPRequestParameters params, String url,
      UserCredentials usercreds, TaskListener<GPParameter[]> responseCallback) {
    super(params, url, usercreds, responseCallback);
    if (params == null) {
      throw new EsriServiceException(
          "The geoprocess execute task requires input parameters");
    }
  }

  public GPParameter[] executeAndGetOutputs() throws Exception {
    GPResultResource resultResource = fetchResultResource();
    // Written under the instance lock so getMessages() sees the whole array from this reply.
    synchronized (this) {
      messages = resultResource.getMessages();
    }
    return resultResource.getOutputParameters();
  }

  GPResultResource fetchResultResource() throws Exception {
    GPRequestParameters requestParams = (GPRequestParameters) getActionInput();
    JsonParser response = JsonRequestHandler.execute(getServiceURL() + "/execute",
        requestParams.generateRequestParams(),
        getServiceCredentials());
    return GPResultResource.fromJson(response);
  }

  @Override
  public GPParameter[] execute() throws Exception {
    return executeAndGetOutputs();
  }

}
