package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.internal.util.JsonHelper;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Task class that fetches the current version of a specified service.
 */
public class ServiceVersionTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new ServiceVersionTask with the specified credentials and
	 * service url
	 * 
	 * @param input
	 *            Input for the task
	 * @param serviceURL
	 *            The service URL to identify the ArcGIS server service
	 * @param credentials
	 *            UserCredentials used to access the ArcGIS server if the server
	 *            is secure.
	 */
	public ServiceVersionTask(PortalTaskParameters input, String serviceURL, UserCredentials credentials) {
		// No listener is given, so AbstractTask installs its default.
		super(input, serviceURL, credentials);
    }

    public ServiceVersionTask(PortalTaskParameters input, String serviceURL, UserCredentials credentials,
			TaskListener<String> listener) {
    	super(input, serviceURL, credentials, listener); 
    }
    
    public String fetchServiceVersion() throws Exception {
		// Remains null when the response is not an object or has no currentVersion.
		String serviceVersion = null;

		JsonParser jp = JsonRequestHandler.fetchJson(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());

		if (JsonHelper.beginObject(jp)) {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String field = jp.getCurrentName();
				jp.nextToken();
				// Stops at the first currentVersion and reads nothing after it; getText also
				// renders a numeric value, for example 10.1 as "10.1".
				if (field.equals("currentVersion")) {
					serviceVersion = jp.getText();
					break;
				}
			}
		}

		return serviceVersion;
	}

	@Override
	public Object execute() throws Exception {
		return fetchServiceVersion();
	}

}
