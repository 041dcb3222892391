/*
 * Fetches the comments on one portal item. execute() streams the JSON reply and turns each entry
 * of the top-level "comments" array into a PortalItemComment. Other fields are skipped.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItemComment;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class PortalFetchItemComment extends Task<List<PortalItemComment>> {

    private static final long serialVersionUID = 1L;

    public PortalFetchItemComment(PortalParameters input, String serviceURL, String itemId, UserCredentials credentials){
        this(input, serviceURL, itemId, credentials, null);
    }

    public PortalFetchItemComment(PortalParameters input, String serviceURL, String itemId, UserCredentials credentials,
            TaskListener<List<PortalItemComment>> listener) {
        super(input, toServiceURL(serviceURL, itemId), credentials, listener);
    }

    private static final String toServiceURL(String url, String itemId) {
        // For base "B" and item "i1" this gives "B/content/items/i1/comments".
        return url + "/content/items/" + itemId + "/comments";
    }


    @Override
    public List<PortalItemComment> execute() throws Exception {
        JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());
        // Stays null when the reply is not an object. An object with no "comments" field instead
        // yields an empty list, so callers must handle both cases.
        List<PortalItemComment> itemComments = null;

        if (JsonUtil.isObjectStart(parser)) {
            itemComments = new ArrayList<PortalItemComment>();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();
                // Moves onto the value so skipChildren or the array loop starts on it.
                parser.nextToken();
                if (name.equals("comments")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // Unlike the item fetches, each comment is built from the parser alone,
                        // with no portal attached.
                        itemComments.add(PortalItemComment.fromJson(parser));
                    }
                } else {
                    parser.skipChildren();
                }
            }
        }

        return itemComments;
    }

}
