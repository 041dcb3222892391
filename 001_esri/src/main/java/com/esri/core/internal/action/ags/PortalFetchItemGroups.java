/*
 * Fetches the portal groups an item has been shared to. The constructor builds the item's groups
 * path. execute() streams the JSON reply and turns the objects of each top-level array into
 * PortalGroup entries tied to the input's portal. The results are returned as one flat list.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalGroup;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class PortalFetchItemGroups extends Task<List<PortalGroup>> {

    private static final long serialVersionUID = 1L;

    public PortalFetchItemGroups(PortalParameters input, String serviceURL, String itemId, UserCredentials credentials){
        this(input, serviceURL, itemId, credentials, null);
    }

    public PortalFetchItemGroups(PortalParameters input, String serviceURL, String itemId, UserCredentials credentials,
            TaskListener<List<PortalGroup>>  listener) {
        super(input, toServiceURL(serviceURL, itemId), credentials, listener);
    }

    private static final String toServiceURL(String url, String itemId) {
        // For base "B" and item "i1" this gives "B/content/items/i1/groups".
        return url + "/content/items/" + itemId + "/groups";
    }

    @Override
    public List<PortalGroup> execute() throws Exception {
        List<PortalGroup> groups = new ArrayList<PortalGroup>();
        // Read once before the loop and shared by every group built below.
        Portal portal = ((PortalParameters) getActionInput()).portal;
        JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());
        // A reply that is not an object returns an empty list.
        if (JsonUtil.isObjectStart(parser)) {
            // Each turn starts on a field name. The value read next is either skipped or fully
            // drained, so the following turn lands on the next field name or END_OBJECT.
            while (parser.nextToken() != JsonToken.END_OBJECT) {
               // Moves to the field's value without checking the field name, so every array value
               // is read as groups; any other value is passed over.
               if (parser.nextToken() != JsonToken.START_ARRAY) {
                   parser.skipChildren();
                   continue;
               }
               while (parser.nextToken() != JsonToken.END_ARRAY)  {
                   // fromJson starts on the group's START_OBJECT and must finish on its end for
                   // the loop to continue correctly.
                   PortalGroup group = PortalGroup.fromJson(parser, portal);
                   groups.add(group);
               }
            }
        }
        return groups;
    }

}
