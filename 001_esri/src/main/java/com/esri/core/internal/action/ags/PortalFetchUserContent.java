/*
 * Lists a user's portal content, either at the top level or inside one folder. The constructor
 * appends the folder only when one is given. execute() streams the JSON reply, collecting the
 * "items" array as PortalItems and the "folders" array as PortalFolders. It returns both lists
 * wrapped in a PortalUserContent.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalFolder;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUserContent;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class PortalFetchUserContent extends Task<PortalUserContent> {

    private static final long serialVersionUID = 1L;

    public PortalFetchUserContent(PortalParameters input, String serviceURL, String userName, String folderId, UserCredentials credentials){
        this(input, serviceURL, userName, folderId, credentials, null);
    }

    public PortalFetchUserContent(PortalParameters input, String serviceURL, String userName, String folderId, UserCredentials credentials,
            TaskListener<PortalUserContent> listener) {
        super(input, toServiceURL(serviceURL, userName, folderId), credentials, listener);
    }

    /**
     * For base "B", user "ann" and folder "f1" this gives "B/content/users/ann/f1". A null or
     * blank folder such as "  " gives "B/content/users/ann", the user's root content.
     */
    private static final String toServiceURL(String url, String userName, String folderId) {
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        builder.append("/content/users/").append(userName);
        if (folderId != null && !"".equals(folderId.trim()))
            builder.append("/").append(folderId);
        return builder.toString();
    }


    @Override
    public PortalUserContent execute() throws Exception {
        List<PortalItem> userContentItems = new ArrayList<PortalItem>();
        List<PortalFolder> userContentFolders = new ArrayList<PortalFolder>();

        JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());

        // A reply that is not an object still returns a PortalUserContent, with both lists empty.
        if (JsonUtil.isObjectStart(parser)) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();
                // Steps onto the value so skipChildren or the array loops begin on it.
                parser.nextToken();
                // The user name and current folder in the reply are passed over, since the caller
                // already chose both.
                if (name.equals("username")) {
                    parser.skipChildren();
                } else if (name.equals("currentFolder")) {
                    parser.skipChildren();
                } else if (name.equals("items")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        // Items get the input's portal attached, while folders are built from the
                        // parser alone.
                        userContentItems.add(PortalItem.fromJson(parser, ((PortalParameters) getActionInput()).portal));
                    }
                } else if (name.equals("folders")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        userContentFolders.add(PortalFolder.fromJson(parser));
                    }
                }
            }
        }

        // Either list stays empty when its array is absent, so neither is ever null.
        return new PortalUserContent(userContentItems, userContentFolders);
    }

}
