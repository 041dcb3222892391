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

/**
 * Runs a group search against the portal's community groups endpoint and turns the JSON reply into
 * one result page.
 */
public class PortalGroupQueryTask extends AbstractServiceTask
{
  private static final long serialVersionUID = 1L;

  public PortalGroupQueryTask(PortalTaskParameters paramPortalTaskParameters, String paramString, UserCredentials paramUserCredentials)
  {
    this(paramPortalTaskParameters, paramString,  paramUserCredentials, null);
  }

  public PortalGroupQueryTask(PortalTaskParameters paramPortalTaskParameters, String paramString, UserCredentials paramUserCredentials, TaskListener<PortalQueryResultSet<PortalGroup>> paramTaskListener)
  {
    // The root URL gets "/community/groups" appended before it reaches the superclass, so callers
    // pass the portal's base URL.
    super(paramPortalTaskParameters, buildGroupsUrl(paramString), paramUserCredentials, paramTaskListener);
  }

  private static final String buildGroupsUrl(String paramString)
  {
    return paramString + "/community/groups";
  }

  /**
   * Returns null when the reply does not open with a JSON object. A missing "total" or "nextStart"
   * leaves that value at 0.
   */
  public PortalQueryResultSet<PortalGroup> queryGroups()
    throws Exception
  {
    PortalTaskParameters localPortalTaskParameters = (PortalTaskParameters)getActionInput();

    JsonParser localJsonParser = JsonRequestHandler.fetchJson(this.serviceURL, this.actionInput.generateRequestParams(), getServiceCredentials());
    try {

    if (JsonHelper.isObjectStart(localJsonParser))
    {
      int i = 0;
      int j = 0;
      ArrayList localArrayList = new ArrayList();
      PortalQueryParams localPortalQueryParams1 = null;
      while (localJsonParser.nextToken() != JsonToken.END_OBJECT)
      {
        String str = localJsonParser.getCurrentName();
        // Moves onto the value so each branch reads or skips the value, not the field name.
        localJsonParser.nextToken();
        // "query", "start" and "num" are skipped because this page's parameters come from the task
        // input instead.
        if (str.equals("query"))
        {
          localJsonParser.skipChildren();
        }
        else if (str.equals("total")) {
          i = localJsonParser.getIntValue();
        }
        else if (str.equals("start")) {
          localJsonParser.skipChildren();
        }
        else if (str.equals("num")) {
          localJsonParser.skipChildren();
        }
        else if (str.equals("nextStart")) {
          j = localJsonParser.getIntValue();
        }
        else if (str.equals("results"))
          while (localJsonParser.nextToken() != JsonToken.END_ARRAY)
            localArrayList.add(PortalGroup.fromJson(localJsonParser, ((PortalTaskParameters)getActionInput()).portal));
        else {
          localJsonParser.skipChildren();
        }
      }
      PortalQueryParams localPortalQueryParams2 = localPortalTaskParameters.getQueryParams();

      // The next page's parameters are built from this page's with the server's nextStart, so a
      // nextStart of 11 yields parameters starting at 11.
      localPortalQueryParams1 = localPortalQueryParams2.withNextStart(j);
      return new PortalQueryResultSet(localPortalQueryParams2, localPortalQueryParams1, i, localArrayList);
    }

    return null;
    } finally {
      if (localJsonParser != null)
        localJsonParser.close();
    }
  }

  @Override
  public Object execute()
    throws Exception
  {
    return queryGroups();
  }
}
