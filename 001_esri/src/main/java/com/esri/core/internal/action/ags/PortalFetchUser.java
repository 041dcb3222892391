/*
 * Fetches a portal user's profile. When no user name is supplied, the name is taken from the
 * credentials. execute() makes the request only when a name is known and passes the reply to
 * PortalUser.fromJson with the input's portal.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;
import org.codehaus.jackson.JsonParser;

public class PortalFetchUser extends Task<PortalUser> {

    private static final long serialVersionUID = 1L;

    public PortalFetchUser(PortalParameters input, String serviceURL, UserCredentials credentials){
        this(input, serviceURL, credentials, null);
    }

    public PortalFetchUser(PortalParameters input, String serviceURL, UserCredentials credentials,
            TaskListener<PortalUser>  listener) {
        // Without credentials the name is null and execute() returns null.
        this(input, serviceURL, credentials, credentials != null ? credentials.getUserName() : null, listener);
    }

    public PortalFetchUser(PortalParameters input, String serviceURL, UserCredentials credentials, String userName,
            TaskListener<PortalUser>  listener) {
        // The URL path ends in the user name; without one, execute() returns null without a request.
        super(input, serviceURL + "/community/users/" + userName, credentials, listener);
        this.userName = userName;
    }

    /**
     * Kept so execute() can tell whether a request is possible at all.
     */
    private final String userName;


    @Override
    public PortalUser execute() throws Exception {
        PortalUser user = null;

        if (userName != null){
            JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(),
                    getServiceCredentials());
            // The cast assumes a PortalParameters input; its portal is attached to the built user.
            user = PortalUser.fromJson(parser, ((PortalParameters) getActionInput()).portal);
        }
        return user;
    }

}
