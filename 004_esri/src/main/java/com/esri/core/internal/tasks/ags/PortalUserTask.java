package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

public class PortalUserTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new PortalUserTask with the specified parameters.
	 * 
	 * @param input
	 * @param baseUrl
	 * @param credentials
	 */
	public PortalUserTask(PortalTaskParameters input, String baseUrl, UserCredentials credentials) {
		this(input, baseUrl, credentials, null);
	}

	/**
	 * Creates a new PortalUserTask with the specified parameters and
	 * callback.
	 * 
	 * @param input
	 * @param baseUrl
	 * @param credentials
	 * @param listener
	 */
	public PortalUserTask(PortalTaskParameters input, String baseUrl, UserCredentials credentials,
			TaskListener<PortalUser> listener) {
		// The URL uses the user name held at construction; later setCredentials changes the check
		// in fetchPortalUser but not the URL.
		super(input, buildUserUrl(baseUrl, credentials), credentials, listener);
	}

	private final static String buildUserUrl(String portalUrl,
			UserCredentials credentials) {
		// without credentials fetchPortalUser() returns null, so the URL is never requested
		return portalUrl + "/community/users/" + (credentials != null ? credentials.getUserName() : null);
	};

	public PortalUser fetchPortalUser() throws Exception {

		// Uses the current credentials; with no user name, no request is made and listeners get
		// state 1 with a null result.
		if (credentials == null || credentials.getUserName() == null)
			return null;

		return PortalUser.fromJson(
				JsonRequestHandler.fetchJson(serviceURL,
						actionInput.generateRequestParams(),
						getServiceCredentials()), 
						((PortalTaskParameters) getActionInput()).portal);

	}

	@Override
	public Object execute() throws Exception {
		return fetchPortalUser();
	}

}
