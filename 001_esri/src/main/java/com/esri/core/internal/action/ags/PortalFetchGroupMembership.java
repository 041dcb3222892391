/*
 * Reads who belongs to one portal group. The constructor builds the group's users path from the
 * base URL. execute() streams the JSON reply and collects the "users" and "admins" arrays as plain
 * strings into separate lists. It wraps them as a PortalGroupMembership with the admins first.
 * Other top-level fields are skipped.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class PortalFetchGroupMembership extends Task<PortalGroupMembership> {

    private static final long serialVersionUID = 1L;

    public PortalFetchGroupMembership(PortalParameters input, String serviceURL, String groupId, UserCredentials credentials) {
        this(input, serviceURL, groupId, credentials, null);
    }

    public PortalFetchGroupMembership(PortalParameters input, String serviceURL, String groupId, UserCredentials credentials,
            TaskListener<PortalGroupMembership> listener) {
        super(input, toServiceURL(serviceURL, groupId), credentials, listener);
    }

    private static final String toServiceURL(String url, String groupId) {
        // For base "B" and group "g1" this gives "B/community/groups/g1/users".
        return url + "/community/groups/" + groupId + "/users";
    }

    @Override
    public PortalGroupMembership execute() throws Exception {
    	List<String> adminList = new ArrayList<String>();
        List<String> userList = new ArrayList<String>();
        JsonParser parser = JsonHandler.request(serviceURL, this.getActionInput().generateRequestParams(), this.getServiceCredentials());
        if (JsonUtil.isObjectStart(parser)) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();
                // Steps onto the field's value, so the array loops start at START_ARRAY and
                // skipChildren passes over a nested value whole.
                parser.nextToken();
                if (name.equals("users")) {
                    while (parser.nextToken() != JsonToken.END_ARRAY)  {
                    	// Each array entry is taken by its text, so the lists hold the names
                    	// exactly as the reply spells them.
                    	userList.add(parser.getText());
                    }
                } else if (name.equals("admins")) {
                	while (parser.nextToken() != JsonToken.END_ARRAY)  {
                		adminList.add(parser.getText());
                		
                	} 
                } else {
                    parser.skipChildren();
                }
            }
        }

        // If an array is missing, or the reply is not an object, its list stays empty rather than
        // null.
        return new PortalGroupMembership(adminList, userList);
    }

}
