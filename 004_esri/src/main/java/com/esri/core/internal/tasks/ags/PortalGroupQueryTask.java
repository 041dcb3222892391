/*
 * Queries a portal's groups endpoint (the portal URL plus /community/groups) with parameters from
 * PortalTaskParameters, and turns the JSON reply into a PortalQueryResultSet of PortalGroup. The
 * parser walks the top-level object, keeps total, nextStart and each element of results, and skips
 * the other fields. The result pairs the original query params with the params returned by
 * withNextStart(nextStart), which callers can use to ask for the next page.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.util.JsonHelper;

public class PortalGroupQueryTask extends AbstractServiceTask
{
  private static final long serialVersionUID = 1L;

  public PortalGroupQueryTask(PortalTaskParameters params, String portalUrl, UserCredentials credentials)
  {
    // Delegates with a null listener.
    this(params, portalUrl,  credentials, null);
  }

  public PortalGroupQueryTask(PortalTaskParameters params, String portalUrl, UserCredentials credentials, TaskListener<PortalQueryResultSet<PortalGroup>> listener)
  {
    // The URL is built in a static helper because the call to super must be the constructor's
    // first statement.
    super(params, buildGroupsUrl(portalUrl), credentials, listener);
  }

  private static final String buildGroupsUrl(String portalUrl)
  {
    return portalUrl + "/community/groups";
  }

  public PortalQueryResultSet<PortalGroup> queryGroups()
    throws Exception
  {
    PortalTaskParameters params = (PortalTaskParameters)getActionInput();

    JsonParser parser = JsonRequestHandler.fetchJson(this.serviceURL, this.actionInput.generateRequestParams(), getServiceCredentials());
    try {

    // A reply that does not start with an object yields null, and the finally block closes the
    // parser on every path.
    if (JsonHelper.isObjectStart(parser))
    {
      // total and nextStart stay 0 when the reply lacks them.
      int totalResults = 0;
      int nextStart = 0;
      ArrayList results = new ArrayList();
      PortalQueryParams nextQueryParams = null;
      // Fields are handled in whatever order they arrive. For results, each call to
      // PortalGroup.fromJson reads one array element, together with the task's portal, until the
      // array ends.
      while (parser.nextToken() != JsonToken.END_OBJECT)
      {
        String fieldName = parser.getCurrentName();
        // Moves onto the field's value so getIntValue and skipChildren act on it; skipChildren
        // passes over a whole object or array and does nothing for a scalar.
        parser.nextToken();
        if (fieldName.equals("query"))
        {
          parser.skipChildren();
        }
        else if (fieldName.equals("total")) {
          totalResults = parser.getIntValue();
        }
        else if (fieldName.equals("start")) {
          parser.skipChildren();
        }
        else if (fieldName.equals("num")) {
          parser.skipChildren();
        }
        else if (fieldName.equals("nextStart")) {
          nextStart = parser.getIntValue();
        }
        else if (fieldName.equals("results"))
          while (parser.nextToken() != JsonToken.END_ARRAY)
            results.add(PortalGroup.fromJson(parser, ((PortalTaskParameters)getActionInput()).portal));
        else {
          parser.skipChildren();
        }
      }
      PortalQueryParams queryParams = params.getQueryParams();

      // When nextStart is absent it is still 0, and the next params are built from 0.
      nextQueryParams = queryParams.withNextStart(nextStart);
      return new PortalQueryResultSet(queryParams, nextQueryParams, totalResults, results);
    }

    return null;
    } finally {
      if (parser != null)
        parser.close();
    }
  }

  @Override
  public Object execute()
    throws Exception
  {
    return queryGroups();
  }
}
