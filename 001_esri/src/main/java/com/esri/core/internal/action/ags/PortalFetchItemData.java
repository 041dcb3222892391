/*
 * Requests an item's data resource and hands back the JSON parser without reading any of it.
 * Interpreting the data is left to whoever receives the parser.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import org.codehaus.jackson.JsonParser;

public class PortalFetchItemData extends Task<JsonParser> {

    private static final long serialVersionUID = 1L;

    public PortalFetchItemData(PortalParameters input, String serviceURL, String itemId, UserCredentials credentials){
        this(input, serviceURL, itemId, credentials, null);
    }

    public PortalFetchItemData(PortalParameters input, String serviceURL, String itemId, UserCredentials credentials,
            TaskListener<JsonParser> listener) {
        super(input, toServiceURL(serviceURL, itemId), credentials, listener);
    }

    private static final String toServiceURL(String url, String itemId) {
        // For base "B" and item "i1" this gives "B/content/items/i1/data".
        return url + "/content/items/" + itemId + "/data";
    }


    @Override
    public JsonParser execute() throws Exception {
        JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(),
                getServiceCredentials());
        // No tokens have been consumed yet, so the caller reads the data from its first token.
        return parser;
    }
}
