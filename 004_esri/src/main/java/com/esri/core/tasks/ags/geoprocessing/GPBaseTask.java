/*
 * Common base for geoprocessing tasks whose input is a GPRequestParameters object. The constructor
 * rejects null or invalid parameters with EsriServiceException, so subclasses and the info getters
 * can cast getActionInput() without further checks. Job messages live in the shared messages
 * field, which subclasses write inside synchronized(this) and callers read through the
 * synchronized getter.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

abstract class GPBaseTask<T> extends AbstractServiceTask<T> {

  private static final long serialVersionUID = 1L;
  /**
   * Last message list received from the server; null until a subclass stores one.
   */
  protected GPMessage[] messages;

  public GPBaseTask(GPRequestParameters params, String url,
      UserCredentials usercreds) {
    this(params, url, usercreds, null);
  }

  public GPBaseTask(GPRequestParameters params, String url,
      UserCredentials usercreds, TaskListener<T> responseCallback) {
    super(params, url, usercreds, responseCallback);
    if (params == null) {
      throw new EsriServiceException(
          "The geoprocess task requires input parameters");
    } else if (!params.validate()) {
      throw new EsriServiceException(
          "The geoprocess task parameter validation fails");
    }
  }

  public synchronized GPMessage[] getMessages() {
    return messages;
  }

  public GPServiceInfo getServiceInfo() {
    return ((GPRequestParameters) getActionInput()).getServiceInfo();
  }

  public GPTaskInfo getTaskInfo() {
    return ((GPRequestParameters) getActionInput()).getTaskInfo();
  }
}
