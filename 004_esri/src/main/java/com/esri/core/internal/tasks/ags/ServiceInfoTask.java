package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.value.Layer;
import com.esri.core.io.UserCredentials;

/**
 * Reads the description of a feature or map service layer (…/FeatureServer/0, or a dynamic layer
 * through …/MapServer/dynamicLayer with the layer in the parameters). Without parameters the
 * request only asks for JSON.
 */
public class ServiceInfoTask extends AbstractServiceTask<LayerServiceInfo> {
  private static final long serialVersionUID = 1L;

  public ServiceInfoTask(TaskParameters params, String url, UserCredentials credentials) {
    super(params, url, credentials);
  }

  @Override
  public LayerServiceInfo execute() throws Exception {
    return (LayerServiceInfo) Layer.fromJson(JsonRequestHandler.fetchJson(getServiceURL(),
        actionInput == null ? null : actionInput.generateRequestParams(), getServiceCredentials()),
        new LayerServiceInfo(getServiceURL()));
  }
}
