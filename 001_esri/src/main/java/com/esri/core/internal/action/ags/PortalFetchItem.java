/*
 * Fetches one portal item by id. The constructor builds the item's content path, and execute()
 * passes the streamed JSON reply straight to PortalItem.fromJson with the input's portal.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;
import org.codehaus.jackson.JsonParser;

public class PortalFetchItem extends Task<PortalItem> {

    private static final long serialVersionUID = 1L;

    public PortalFetchItem(PortalParameters input, String serviceURL, String itemId, UserCredentials credentials){
        this(input, serviceURL, itemId, credentials, null);
    }

    public PortalFetchItem(PortalParameters input, String serviceURL, String itemId, UserCredentials credentials,
            TaskListener<PortalItem>  listener) {
        super(input, toServiceURL(serviceURL, itemId), credentials, listener);
    }

    private static final String toServiceURL(String url, String itemId) {
        // For base "B" and item "i1" this gives "B/content/items/i1".
        return url + "/content/items/" + itemId;
    }


    @Override
    public PortalItem execute() throws Exception {
        JsonParser parser =  JsonHandler.request(serviceURL, actionInput.generateRequestParams(),
                getServiceCredentials());
        // The cast assumes the action input is a PortalParameters; the portal it carries is
        // attached to the built item.
        return PortalItem.fromJson(parser, ((PortalParameters) getActionInput()).portal);
    }

}
