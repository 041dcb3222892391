/*
 * Fetches the JSON at a service URL with no request parameters and parses it into a ServerInfo.
 * The task carries no parameters, because null is passed to super, and execute simply delegates to
 * queryInfo.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.value.ServerInfo;

import org.codehaus.jackson.JsonParser;

public class PortalInfoTask2 extends AbstractServiceTask
{
  private static final long serialVersionUID = 1L;

  public PortalInfoTask2(String serviceURL, UserCredentials credentials)
  {
    super(null, serviceURL, credentials);
  }

  public ServerInfo queryInfo()
    throws Exception
  {
    JsonParser parser = JsonRequestHandler.fetchJson(this.serviceURL, null, getServiceCredentials());

    return ServerInfo.parse(parser);
  }

  @Override
  public Object execute()
    throws Exception
  {
    return queryInfo();
  }
}
