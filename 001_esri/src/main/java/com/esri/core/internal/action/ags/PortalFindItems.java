/*
 * Runs a portal item search and turns the JSON reply into one page of results. The task URL is the
 * given URL with "/search" appended. The request parameters come from the action input. execute
 * reads the reply's top-level fields in a single streaming pass and skips the ones it does not
 * use. It parses each entry of "results" with PortalItem.fromJson, using the portal held by the
 * parameters. It returns a result set holding the current query, a copy of that query moved to
 * "nextStart", the total and the items, or null when the reply does not begin with an object.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class PortalFindItems extends Task<PortalQueryResultSet<PortalItem>> {
	
    private static final long serialVersionUID = 1L;

	public PortalFindItems(PortalParameters actionInput, String serviceURL,
        UserCredentials serviceCredentials) {
        this(actionInput, serviceURL, serviceCredentials, null);
    }

    public PortalFindItems(PortalParameters actionInput, String serviceURL,
        UserCredentials serviceCredentials, TaskListener<PortalQueryResultSet<PortalItem>> listener) {
        super(actionInput, toServiceURL(serviceURL), serviceCredentials, listener);
    }

    private final static String toServiceURL(String serviceURL) {
        // Appends the path to the base URL, so a URL ending in "/sharing/rest" becomes one ending
        // in "/sharing/rest/search".
        return serviceURL += "/search";
    }

    @Override
    public PortalQueryResultSet<PortalItem> execute() throws Exception {
        PortalQueryResultSet<PortalItem> resultSet = null;
        // The cast requires the action input to be a PortalParameters; any other type throws
        // ClassCastException here.
        PortalParameters portalParams = (PortalParameters) getActionInput();
        JsonParser jsonParser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(),
            getServiceCredentials());
        // Start reading content to verify the populated contents.
        if (JsonUtil.isObjectStart(jsonParser)) {
            List<PortalItem> portalItems = new ArrayList<PortalItem>();
            int total = 0;
            // "total" and "nextStart" stay 0 when the reply lacks those fields, and the next query
            // is then built with start 0.
            int nextStart = 0;
            JsonToken nextToken;
            // Each pass reads one field name, then moves onto its value; the loop ends at the
            // closing brace of the top-level object.
            while ((nextToken = jsonParser.nextToken()) != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken(); // move to value, or start_object, start_array
                if (fieldName.equals("query")) {
                    // skipChildren passes over the whole nested query object, so its inner fields
                    // are not mistaken for top-level ones.
                    jsonParser.skipChildren();
                    continue;
                }
                else if (fieldName.equals("total")) {
                    total = jsonParser.getIntValue();
                }
                else if (fieldName.equals("start")) {
                    jsonParser.skipChildren();
                }
                else if (fieldName.equals("num")) {
                    jsonParser.skipChildren();
                }
                else if (fieldName.equals("nextStart")) {
                    nextStart = jsonParser.getIntValue();
                }
                else if (fieldName.equals("results")) {
                    // Each token up to END_ARRAY starts one item; fromJson must consume that item
                    // fully so the next call lands on the following item or the array end.
                    while ((nextToken = jsonParser.nextToken()) != JsonToken.END_ARRAY) {
                        PortalItem item = PortalItem.fromJson(jsonParser, ((PortalParameters)getActionInput()).portal);
                        portalItems.add(item);
                    }
                }
                else {
                    jsonParser.skipChildren();
                }
            }
            {
                // getQueryParams must be set on the parameters, since withNextStart is called on
                // it directly.
                PortalQueryParams prev = portalParams.getQueryParams();
                PortalQueryParams next = prev.withNextStart(nextStart);
                resultSet = new PortalQueryResultSet<PortalItem>(prev, next, total, portalItems);
            }
        }
        return resultSet;
    }
}
