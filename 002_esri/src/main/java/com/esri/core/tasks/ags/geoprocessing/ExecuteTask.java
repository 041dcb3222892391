/*
 * Runs a geoprocessing task synchronously. fetchResult posts the task parameters to the service's
 * execute endpoint and parses the reply. execute keeps the reply's messages in the inherited
 * messages field and returns its output parameters, and performTask routes the task framework to
 * execute.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequest;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

class ExecuteTask extends GPTask<GPParameter[]> {

  private static final long serialVersionUID = 1L;

  public ExecuteTask(GPTaskParams params, String url, UserCredentials usercreds) {
    super(params, url, usercreds);
  }

  public ExecuteTask(GPTaskParams params, String url, UserCredentials usercreds,
      TaskListener<GPParameter[]> listener) {
    super(params, url, usercreds, listener);
    // Only this constructor rejects null params, throwing EsriServiceException.
    if (params == null) {
      throw new EsriServiceException(
          "The geoprocess execute task requires input parameters");
    }
  }

  public GPParameter[] execute() throws Exception {
    GPParameter[] resultParams = null;
    GPResultResource result = fetchResult();
    messages = result.getMessages();
    resultParams = result.getOutputParameters();
    return resultParams;
  }

  GPResultResource fetchResult() throws Exception {
    GPTaskParams taskParams = (GPTaskParams) getParams();
    JsonParser jp = JsonRequest.fetch(getUrl()
        + "/execute", taskParams.toRequestParams(), getRequestHandler());
    return (GPResultResource.fromJson(jp));
  }

  @Override
  public Object performTask() throws Exception {
    // Returns the same array as execute, typed as Object for the task framework.
    return execute();
  }
}
