/*
 * Reads the version reported at a portal's root URL. execute() scans the top-level JSON fields
 * until it finds "currentVersion", returns that value as text and stops reading there.
 */
package com.esri.core.internal.action.ags;

import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.tasks.Task;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalFetchRootProperties extends Task<String> {

    private static final long serialVersionUID = 1L;

    public PortalFetchRootProperties(PortalParameters input, String serviceURL, UserCredentials credentials)
    {
        // Unlike the other portal fetches, the URL is used as given, with no path appended.
        super(input, serviceURL,credentials);
    }

    public PortalFetchRootProperties(PortalParameters input, String serviceURL, UserCredentials credentials,
            TaskListener<String> listener)
    {
        super(input, serviceURL, credentials, listener);
    }

    @Override
    public String execute() throws Exception {
        JsonParser parser = JsonHandler.request(serviceURL, actionInput.generateRequestParams(),
                getServiceCredentials());
        String version = null;

        if (JsonUtil.isObjectStart(parser)) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                // Moves onto the value so getText reads the value, not the field name.
                parser.nextToken();
                if (fieldName.equals("currentVersion")) {
                    // getText gives the value as written, so a numeric or a string version both
                    // come back as a String.
                    version = parser.getText();
                    break;//only the version is needed
                }
            }
        }
        // Null when the reply is not an object or has no "currentVersion" field.
        return version;
    }

}
