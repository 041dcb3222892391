package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.AbstractServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

public class PortalItemTask extends AbstractServiceTask {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new PortalItemTask with the specified parameters.
	 * 
	 * @param input
	 * @param baseUrl
	 * @param itemId
	 * @param credentials
	 */
	public PortalItemTask(PortalTaskParameters input, String baseUrl, String itemId, UserCredentials credentials) {
		this(input, baseUrl, itemId, credentials, null);
	}

	/**
	 * Creates a new PortalItemTask with the specified parameters and callback.
	 * 
	 * @param input
	 * @param baseUrl
	 * @param itemId
	 * @param credentials
	 * @param listener
	 */
	public PortalItemTask(PortalTaskParameters input, String baseUrl, String itemId, UserCredentials credentials,
			TaskListener<PortalItem> listener) {
		// The endpoint is fixed at construction: baseUrl + "/content/items/" + itemId.
		super(input, buildItemUrl(baseUrl, itemId), credentials, listener);
	}

	private final static String buildItemUrl(String portalUrl, String itemId) {
		return portalUrl + "/content/items/" + itemId;
	};

	public PortalItem fetchPortalItem() throws Exception {

		// The current action input must be a PortalTaskParameters; its portal is passed to the
		// parsed item.
		return PortalItem.fromJson(JsonRequestHandler.fetchJson(serviceURL,
				actionInput.generateRequestParams(),
				getServiceCredentials()), ((PortalTaskParameters) getActionInput()).portal);

	}
	
	@Override
	public Object execute() throws Exception {
		return fetchPortalItem();
	}

}
