/*
 * Fetches the items related to one portal item. The request URL is built inline in the
 * constructor. execute() streams the JSON reply, skips the "total" count, and turns each entry of
 * "relatedItems" into a PortalItem tied to the input's portal.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class PortalFetchRelatedItems extends Task<List<PortalItem>> {

    private static final long serialVersionUID = 1L;

    public PortalFetchRelatedItems(PortalParameters input, String baseURL, String itemId, UserCredentials credentials){
        this(input, baseURL, itemId, credentials, null);
    }

    public PortalFetchRelatedItems(PortalParameters input, String baseURL, String itemId, UserCredentials credentials,
            TaskListener<List<PortalItem>>  listener) {
        // For base "B" and item "i1" this gives "B/content/items/i1/relatedItems".
        super(input, baseURL + "/content/items/" + itemId + "/relatedItems", credentials, listener);
    }


    @Override
    public List<PortalItem> execute() throws Exception {
        List<PortalItem> related = new ArrayList<PortalItem>();
        // Read once and passed to every item built from the array.
        Portal portal = ((PortalParameters) getActionInput()).portal;
        JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(),
                getServiceCredentials());

        if (JsonUtil.isObjectStart(parser)) {

            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();
                parser.nextToken();
                // The count is not kept; the result's size comes from the items actually read.
                if (name.equals("total")) {
                    parser.skipChildren();
                } else if (name.equals("relatedItems")) {
                    // Each turn lands on one item's start, which fromJson must consume before the
                    // next turn.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        related.add(PortalItem.fromJson(parser, portal));
                    }
                }
            }
        }
        // Empty, not null, when the reply is not an object or holds no "relatedItems".
        return related;
    }

}
