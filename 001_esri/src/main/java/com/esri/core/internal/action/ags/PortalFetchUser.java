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
        // The URL path ends in the user name taken from credentials.
        super(input, toServiceURL(serviceURL, credentials), credentials, listener);
    }

    private static final String toServiceURL(String url, UserCredentials credentials) {
        // anonymous access has no user; execute() then returns null without a request
        return url + "/community/users/" + (credentials != null ? credentials.getUserName() : null);
    }


    @Override
    public PortalUser execute() throws Exception {
        PortalUser user = null;

        // Both checks matter: credentials can exist without a user name, and then no request is
        // made and null is returned.
        if (credentials != null && credentials.getUserName() != null){
            JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(),
                    getServiceCredentials());
            // The action input must be PortalParameters for this cast.
            user = PortalUser.fromJson(parser, ((PortalParameters) getActionInput()).portal);
        }
        return user;
    }

}
