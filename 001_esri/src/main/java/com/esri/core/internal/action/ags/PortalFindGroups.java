/*
 * Searches a portal's groups and returns one page of results. execute() streams the JSON reply and
 * keeps three things: the "total" match count, the "nextStart" offset and the groups in "results".
 * It pairs them with the query that was run and a copy of that query moved to the next offset, so
 * a caller can ask for the following page. Fields that describe the query echo are skipped.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class PortalFindGroups extends Task<PortalQueryResultSet<PortalGroup>> {

    private static final long serialVersionUID = 1L;

    public PortalFindGroups(PortalParameters input, String serviceURL, UserCredentials credentials){
        this(input, serviceURL, credentials, null);
    }

    public PortalFindGroups(PortalParameters input, String serviceURL, UserCredentials credentials,
            TaskListener<PortalQueryResultSet<PortalGroup>> listener) {
        super(input, toServiceURL(serviceURL), credentials, listener);
    }

    private static final String toServiceURL(String url) {
        // For base "B" this gives "B/community/groups".
        return url + "/community/groups";
    }

    @Override
    public PortalQueryResultSet<PortalGroup> execute() throws Exception {
        // Stays null when the reply is not an object.
        PortalQueryResultSet<PortalGroup> results = null;
        PortalParameters input = ((PortalParameters) getActionInput());
        
        JsonParser parser =  JsonHandler.request(serviceURL,actionInput.generateRequestParams(),
                getServiceCredentials()); 

        if (JsonUtil.isObjectStart(parser)) {

            List<PortalGroup> findResults = new ArrayList<PortalGroup>();
            // Both counters stay 0 if the reply leaves out "total" or "nextStart".
            int total = 0;
            int nextStart = 0;

            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();
                // Moves onto the value so getIntValue, skipChildren or the array loop reads the
                // value itself.
                parser.nextToken();
                if (name.equals("query")) {
                    parser.skipChildren();
                    continue;
                } else if (name.equals("total")) {
                    // getIntValue expects a numeric token here.
                    total = parser.getIntValue();
                } else if (name.equals("start")) {
                    parser.skipChildren();
                    continue;
                } else if (name.equals("num")) {
                    parser.skipChildren();
                    continue;
                } else if (name.equals("nextStart")) {
                    nextStart = parser.getIntValue();
                } else if (name.equals("results")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // Each group is tied to the portal held by the input.
                        findResults.add(PortalGroup.fromJson(parser, ((PortalParameters) getActionInput()).portal));
                    }
                } else {
                    parser.skipChildren();
                }
            }
            // The input must carry query parameters, since withNextStart is called on them.
            PortalQueryParams queryParams = input.getQueryParams();
            // For a reply with "nextStart": 11, the new parameters ask for results from position
            // 11 onward.
            PortalQueryParams newQueryParams = queryParams.withNextStart(nextStart);
            // Holds both the query that produced this page and the one for the next page,
            // alongside the total and the groups read.
            results = new PortalQueryResultSet<PortalGroup>(queryParams, newQueryParams, total, findResults);
        }

        return results;
    }

}
