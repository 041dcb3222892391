/*
 * Fetches the description of the portal itself. The endpoint is chosen from whether the portal
 * predates version 1.6.2. The whole reply is handed to PortalInfo.fromJson together with the
 * portal from the input.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalInfo;
import org.codehaus.jackson.JsonParser;

public class PortalFetchInfo extends Task<PortalInfo> {

    private static final long serialVersionUID = 1L;

    public PortalFetchInfo(PortalParameters input, String serviceURL, UserCredentials credentials)
            throws EsriSecurityException {
        this(input, serviceURL, credentials, null);
    }

    public PortalFetchInfo(PortalParameters input, String serviceURL, UserCredentials credentials,
            TaskListener<PortalInfo> listener) throws EsriSecurityException {
        // input and its portal are dereferenced here, so both must be non-null before the
        // superclass is built.
        super(input, toServiceURL(serviceURL, input.portal.isPreVersion162()), credentials, listener);
    }

    private static final String toServiceURL(String url, boolean isPreVersion162) {
        // For base "B" this gives "B/accounts/self" on an older portal and "B/portals/self"
        // otherwise.
        return url + (isPreVersion162? "/accounts/self" : "/portals/self");
    }

    @Override
	public PortalInfo execute() throws Exception {
    	 JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(), this.getServiceCredentials());
    	 // Parsing is left to PortalInfo.fromJson, which starts from the parser as the request
    	 // returned it.
    	 return PortalInfo.fromJson(parser, ((PortalParameters) getActionInput()).portal);
     }

}
