/*
 * Fetches task-level information through GPTaskInfo.fromUrl with the stored URL and credentials;
 * the GPNoParameters input adds nothing to the request. Construction fails on null parameters, and
 * valid ones are set as the action input.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

class GPTaskInfoTask extends AbstractServiceTask {
  private static final long serialVersionUID = 1L;

  public GPTaskInfoTask(GPNoParameters params, String url,
      UserCredentials usercreds) {
    this(params, url, usercreds, null);
  }

  public GPTaskInfoTask(GPNoParameters params, String url,
      UserCredentials usercreds, TaskListener<GPTaskInfo> responseCallback) {
    super(params, url, usercreds, responseCallback);
    if (params == null) {
      throw new EsriServiceException(
          "The get GP task info task requires input parameters");
    } else if (params.validate()) {
      setActionInput(params);
    }
  }

  public GPTaskInfo fetchTaskInfo() throws Exception {
    // Geoprocessor passes the full task URL here, not the GPServer root used for service info.
    return GPTaskInfo.fromUrl(this.serviceURL, credentials);
  }

  @Override
  public Object execute() throws Exception {
    return fetchTaskInfo();
  }
}
