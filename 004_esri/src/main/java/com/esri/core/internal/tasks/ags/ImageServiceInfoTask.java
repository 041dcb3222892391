/*
 * Fetches an image service's JSON description with the task's credentials. It builds an
 * ImageServiceInfo from the parsed reply and the service URL.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.value.ImageServiceInfo;
import com.esri.core.io.UserCredentials;

/** Reads the description of an image service (…/ImageServer). */
public class ImageServiceInfoTask extends AbstractServiceTask<ImageServiceInfo> {
  private static final long serialVersionUID = 1L;

  public ImageServiceInfoTask(String url, UserCredentials credentials) {
    // There is no parameters object, so the fetch gets null request parameters.
    super(null, url, credentials);
  }

  @Override
  public ImageServiceInfo execute() throws Exception {
    return ImageServiceInfo.fromJson(JsonRequestHandler.fetchJson(getServiceURL(), null,
        getServiceCredentials()), getServiceURL());
  }
}
