/*
 * Turns a map service's JSON description into a MapServiceInfo. fetch does the request on the
 * calling thread, and execute, the task's entry point, returns fetch's result.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

/** Reads the description of a map service (…/MapServer). */
public class MapServiceInfoTask extends AbstractServiceTask<MapServiceInfo> {
  private static final long serialVersionUID = 1L;

  public MapServiceInfoTask(String url, UserCredentials credentials) {
    // The same task with no listener, and like every instance it has no parameters.
    this(url, credentials, null);
  }

  public MapServiceInfoTask(String url, UserCredentials credentials,
      TaskListener<MapServiceInfo> listener) {
    super(null, url, credentials, listener);
  }

  /**
   * Can be called directly for a blocking read without running the task, and it sends no request
   * values of its own.
   */
  public MapServiceInfo fetch() throws Exception {
    return MapServiceInfo.fromJson(JsonRequestHandler.fetchJson(getServiceURL(), null,
        getServiceCredentials()), getServiceURL());
  }

  @Override
  public MapServiceInfo execute() throws Exception {
    return fetch();
  }
}
