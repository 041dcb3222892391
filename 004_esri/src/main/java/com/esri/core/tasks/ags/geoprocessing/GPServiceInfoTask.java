/*
 * Fetches service-level information through GPServiceInfo.fromUrl with the stored URL and
 * credentials; the parameter object is only checked, never sent. Geoprocessor hands this task a
 * URL cut just after "GPServer", so any task name is dropped.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

class GPServiceInfoTask extends AbstractServiceTask {
  private static final long serialVersionUID = 1L;

  public GPServiceInfoTask(GPNoParameters params, String url,
      UserCredentials usercreds) {
    this(params, url, usercreds, null);
  }

  public GPServiceInfoTask(GPNoParameters params, String url,
      UserCredentials usercreds, TaskListener<GPServiceInfo> responseCallback) {
    super(params, url, usercreds, responseCallback);
    if (params == null) {
      throw new EsriServiceException(
          "The get GP service info task requires input parameters");
    } else if (params.validate() == false) {
      this.setActionInput(null);
    }
  }

  public GPServiceInfo fetchServiceInfo() throws Exception {
        return GPServiceInfo.fromUrl(this.serviceURL, credentials);
  }

  @Override
  public Object execute() throws Exception {
    return fetchServiceInfo();
  }
}
