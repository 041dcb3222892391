package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalInfo;

public class PortalInfoTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new Task with the credentials and service url specified
	 * 
	 * @param input
	 *            Portal input for the task
	 * @param baseUrl
	 *            Portal URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 */
	public PortalInfoTask(PortalTaskParameters input, String baseUrl, UserCredentials credentials)
			throws EsriSecurityException {
		this(input, baseUrl, credentials, null);
	}

	/**
	 * Creates a new ServiceTask with the credentials, listener and service url
	 * specified. The listener will be notified when the task finishes or error
	 * happens.
	 * 
	 * @param input
	 *            Portal input for the task
	 * @param baseUrl
	 *            Portal URL the task should talk to
	 * @param credentials
	 *            User credentials for accessing the service
	 * @param listener
	 *            TaskListener that will be notified for request
	 *            responses.
	 */
	public PortalInfoTask(PortalTaskParameters input, String baseUrl, UserCredentials credentials,
			TaskListener<PortalInfo> listener) throws EsriSecurityException {
		// input and input.portal must be non-null here. The endpoint is fixed now, so a later
		// setActionInput does not switch between the two paths.
		super(input, buildPortalUrl(baseUrl, input.portal.isPreVersion162()), credentials, listener);
	}

	private final static String buildPortalUrl(String portalUrl, boolean legacy) {
		// For example, base "B" gives "B/accounts/self" when legacy is true, else
		// "B/portals/self".
		return portalUrl + (legacy ? "/accounts/self" : "/portals/self");
	}

	public PortalInfo fetchPortalInfo() throws Exception {

		// The portal is read from the current action input, which must be a PortalTaskParameters
		// or the cast throws.
		return PortalInfo.fromJson(JsonRequestHandler.fetchJson(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials()),
				((PortalTaskParameters) getActionInput()).portal);

	}

	@Override
	public Object execute() throws Exception {
		return fetchPortalInfo();
	}

}
