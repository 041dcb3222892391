/*
 * Fetches the items shared to one portal group. The constructor appends the group path to the base
 * URL. execute() then sends the request with the parameters from the PortalParameters input and
 * the credentials, and streams the JSON reply. Only the top-level "items" array becomes PortalItem
 * objects, each tied to the portal held by that input; every other field is skipped.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class PortalFetchGroupContent extends Task<List<PortalItem>> {

    private static final long serialVersionUID = 1L;

    public PortalFetchGroupContent(PortalParameters input, String serviceURL, String groupId, UserCredentials credentials){
        this(input, serviceURL, groupId, credentials, null);
    }

    public PortalFetchGroupContent(PortalParameters input, String serviceURL, String groupId, UserCredentials credentials,
            TaskListener<List<PortalItem>> listener) {
        super(input, toServiceURL(serviceURL, groupId),credentials, listener);
    }

    /**
     * For base "B" and group "g1" this gives "B/content/groups/g1"; the id is appended as given.
     */
    private static final String toServiceURL(String url, String groupId) {
        return url + "/content/groups/" + groupId;
    }


    @Override
    public List<PortalItem> execute() throws Exception {
        List<PortalItem> groupContent = new ArrayList<PortalItem>();
        JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());

        // A reply that does not start with an object returns an empty list, not null.
        if (JsonUtil.isObjectStart(parser)) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();
                // Moves from the field name onto its value, so both skipChildren and the array
                // loop begin on the value token.
                parser.nextToken();

                if (name.equals("items")) {
                    // Each turn lands on the start of one item; fromJson must read through that
                    // item's end so the next turn finds the next item or END_ARRAY.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        groupContent.add( PortalItem.fromJson(parser, ((PortalParameters) getActionInput()).portal));
                    }
                } else {
                    parser.skipChildren();
                }
            }
        }
        return groupContent;

    }

}
